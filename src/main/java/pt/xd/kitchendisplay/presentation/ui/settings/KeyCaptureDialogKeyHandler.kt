/*
 * Stores each key code it receives into the shared captured-key state, replacing any earlier
 * value.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class KeyCaptureDialogKeyHandler(
    private val capturedKeyCode: MutableState<Int?>
) : (Int) -> Unit {
    override fun invoke(keyCode: Int) {
        capturedKeyCode.value = keyCode
    }
}
