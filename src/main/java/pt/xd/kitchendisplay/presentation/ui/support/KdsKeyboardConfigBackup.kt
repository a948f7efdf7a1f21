/*
 * Holds keyboard settings; each field is nullable and defaults to null.
 */
package pt.xd.kitchendisplay.presentation.ui.support

data class KdsKeyboardConfigBackup(
    val enabled: Boolean? = null,
    val mode: String? = null,
    val headerBodySplit: Boolean? = null,
    val bindings: Map<String, Int>? = null
)
