package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Handler for setting the color target to false (duplicate).
 */
class ArticlesColorTargetRadioClick(
    private val onColorTargetChange: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Behaves identically to ArticlesColorTargetRowClick: always passes false to the callback.
        onColorTargetChange(false)
    }
}
