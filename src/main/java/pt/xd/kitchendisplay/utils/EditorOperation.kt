/*
 * Models each editor call as a value (a clear, a removal, or a typed put of boolean, float, int,
 * long, string or string set), so calls can be stored and replayed later; the string and
 * string-set puts accept null.
 */
package pt.xd.kitchendisplay.utils

sealed class EditorOperation {
    data object Clear : EditorOperation()
    data class Remove(val key: String) : EditorOperation()
    data class PutBoolean(val key: String, val value: Boolean) : EditorOperation()
    data class PutFloat(val key: String, val value: Float) : EditorOperation()
    data class PutInt(val key: String, val value: Int) : EditorOperation()
    data class PutLong(val key: String, val value: Long) : EditorOperation()
    data class PutString(val key: String, val value: String?) : EditorOperation()
    data class PutStringSet(val key: String, val value: Set<String>?) : EditorOperation()

    /**
     * Gives the one key an operation touches, or null for Clear because a clear touches every key.
     * The when covers every sealed subclass, so a new subclass will not compile until it gets a
     * branch here.
     */
    val affectedKey: String?
        get() = when (this) {
            is Clear -> null
            is Remove -> key
            is PutBoolean -> key
            is PutFloat -> key
            is PutInt -> key
            is PutLong -> key
            is PutString -> key
            is PutStringSet -> key
        }
}
