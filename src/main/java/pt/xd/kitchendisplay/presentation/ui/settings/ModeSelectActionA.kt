/*
 * Callable action that forwards its fixed mode value to the mode-selection callback when invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class ModeSelectActionA(
    private val onModeSelected: (String) -> Unit,
    private val modeValue: String
) : () -> Unit {
    override fun invoke() {
        onModeSelected(modeValue)
    }
}
