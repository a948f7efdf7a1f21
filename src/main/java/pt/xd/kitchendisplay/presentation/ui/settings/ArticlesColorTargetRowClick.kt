package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Handler for setting the color target to false.
 */
class ArticlesColorTargetRowClick(
    private val onColorTargetChange: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Always passes false, ignoring any current value; the callback decides its meaning.
        onColorTargetChange(false)
    }
}
