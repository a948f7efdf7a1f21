/*
 * Reads typed values from the current row of a Cursor by column name, and falls back to a fixed
 * default when the column is absent or holds SQL NULL. Every public getter delegates to one
 * private inline helper. That helper resolves the index, checks it, and only then calls the typed
 * Cursor accessor passed to it.
 */
package pt.xd.xdmapi.extension

import android.database.Cursor

private inline fun <T> Cursor.getColumnValueOrDefault(columnName: String, default: T, columnValue: (cursor: Cursor, columnIndex: Int) -> T): T {
    val columnIndex = getColumnIndex(columnName)
    // A missing column (index -1) and a NULL value both yield the default, so callers cannot tell
    // the two cases apart.
    return if (columnIndex != -1 && !isNull(columnIndex)) {
        columnValue(this, columnIndex)
    } else {
        default
    }
}

@Suppress("unused")
fun Cursor.getStringOrDefault(columnName: String): String = getColumnValueOrDefault(columnName, "", Cursor::getString)

@Suppress("unused")
fun Cursor.getNullableStringOrDefault(columnName: String): String? = getColumnValueOrDefault(columnName, null, Cursor::getString)

@Suppress("unused")
fun Cursor.getIntOrDefault(columnName: String): Int = getColumnValueOrDefault(columnName, 0, Cursor::getInt)

@Suppress("unused")
fun Cursor.getBooleanOrDefault(columnName: String): Boolean = getColumnValueOrDefault(columnName, false) { cursor, columnIndex ->
    cursor.getInt(columnIndex) == 1
}
@Suppress("unused")
fun Cursor.getBooleanOrDefault(columnName: String, default: Boolean): Boolean = getColumnValueOrDefault(columnName, default) { cursor, columnIndex ->
    cursor.getInt(columnIndex) == 1
}
@Suppress("unused")
fun Cursor.getLongOrDefault(columnName: String): Long = getColumnValueOrDefault(columnName, 0L, Cursor::getLong)

@Suppress("unused")
fun Cursor.getShortOrDefault(columnName: String): Short = getColumnValueOrDefault(columnName, 0, Cursor::getShort)

@Suppress("unused")
fun Cursor.getDoubleOrDefault(columnName: String): Double = getColumnValueOrDefault(columnName, 0.0, Cursor::getDouble)
