/*
 * Callable action that clears the password error, closes the password dialog and then opens the
 * clear-data confirmation through the shared overlay callbacks.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class ClearDataOverlayAction(
            private val callbacks: OverlayDialogCallbacks
        ) : () -> Unit {
            override fun invoke() {
                callbacks.onPasswordErrorChange(false)
                callbacks.onShowPasswordDialogChange(false)
                callbacks.onShowClearDataConfirmationChange(true)
            }
        }
