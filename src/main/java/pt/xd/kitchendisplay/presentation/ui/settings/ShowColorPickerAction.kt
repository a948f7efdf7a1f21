package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Handler to show the color picker dialog.
 */
class ShowColorPickerAction(
    private val showColorPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only ever sets the flag to true; this action never closes the dialog.
        showColorPicker.value = true
    }
}
