package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.DisposableEffectResult

// Replaces the registered key handler with a no-op when the dialog leaves composition.
class KeyCaptureDialogDisposable(
    private val onKeyCaptureRequest: ((Int) -> Unit) -> Unit
) : DisposableEffectResult {
    /**
     * Once this runs, key codes sent to the registered handler are discarded rather than captured.
     */
    override fun dispose() = onKeyCaptureRequest(KeyCaptureDialogNoOp)
}
