package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Handler for setting the color target to true.
 */
class CardColorTargetRowClick(
    private val onColorTargetChange: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Always passes true, ignoring any current value; the callback decides its meaning.
        onColorTargetChange(true)
    }
}
