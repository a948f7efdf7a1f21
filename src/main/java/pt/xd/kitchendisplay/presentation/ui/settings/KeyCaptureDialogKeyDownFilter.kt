/*
 * Key-event filter that writes the key code of each key-down event into the shared captured-key
 * state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

internal class KeyCaptureDialogKeyDownFilter(
    private val capturedKeyCode: MutableState<Int?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Only ACTION_DOWN is stored and reported as consumed (true). Key-up and other actions
        // return false and leave the stored code unchanged.
        return if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN) {
            capturedKeyCode.value = nativeEvent.keyCode
            true
        } else {
            false
        }
    }
}
