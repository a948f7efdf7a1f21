/*
 * Groups three nullable display settings, each null unless a value is given.
 */
package pt.xd.kitchendisplay.presentation.ui.support

data class KdsSecureUiConfigBackup(
    val view: Int? = null,
    val showCompletedOrders: Boolean? = null,
    val stepHeaderLeft: Boolean? = null
)
