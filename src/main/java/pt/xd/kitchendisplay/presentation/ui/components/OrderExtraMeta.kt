/*
 * Holds optional customer and extender text for an order and merges the extender parts into one
 * display string.
 */
package pt.xd.kitchendisplay.presentation.ui.components

internal data class OrderExtraMeta(
    val customerName: String?,
    val extenderName: String?,
    val extenderType: String?
) {
    val extenderDisplay: String?
        get() {
            val parts = buildList {
                if (!extenderType.isNullOrBlank()) add(extenderType)
                if (!extenderName.isNullOrBlank()) add(extenderName)
            }
            // Type comes before name, and null or blank parts are skipped: type "Table" and name
            // "5" give "Table • 5", and two blanks give null.
            return if (parts.isEmpty()) null else parts.joinToString(" • ")
        }
}
