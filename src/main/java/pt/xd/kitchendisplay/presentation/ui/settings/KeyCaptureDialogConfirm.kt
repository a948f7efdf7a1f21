/*
 * Confirm callback that passes the captured key code to onKeyCaptured, or does nothing while the
 * code is still null.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class KeyCaptureDialogConfirm(
    private val capturedKeyCode: MutableState<Int?>,
    private val onKeyCaptured: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        capturedKeyCode.value?.let(onKeyCaptured)
    }
}
