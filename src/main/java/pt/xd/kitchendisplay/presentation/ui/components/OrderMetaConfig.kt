/*
 * Collects the toggles and text that decide what an order's meta row shows and how it is laid out.
 */
package pt.xd.kitchendisplay.presentation.ui.components

internal data class OrderMetaConfig(
    val showTimer: Boolean,
    val timerDisplayMode: String,
    val showEmployee: Boolean,
    val customerName: String?,
    val extenderInfo: String?,
    val waiterFallback: String,
    val swapTimeTable: Boolean = false,
    val showIdentificationInMeta: Boolean = false,
    val showOrderNumber: Boolean = false,
    val orderNumberDisplayMode: String = "number_only"
) {
    /**
     * True if any show toggle is on or the customer or extender text is non-blank; the
     * display-mode strings, waiterFallback and swapTimeTable never change it.
     */
    val shouldDisplayMetaRow: Boolean
        get() = showTimer || showEmployee || !customerName.isNullOrBlank() ||
                !extenderInfo.isNullOrBlank() || showIdentificationInMeta || showOrderNumber
}
