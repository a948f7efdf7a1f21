package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Handler for setting the color target to true (duplicate).
 */
class CardColorTargetRadioClick(
    private val onColorTargetChange: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Behaves identically to CardColorTargetRowClick: always passes true to the callback.
        onColorTargetChange(true)
    }
}
