/*
 * Callable action that only raises the password error flag and leaves dialog visibility as it is.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class PasswordErrorOverlayAction(
            private val callbacks: OverlayDialogCallbacks
        ) : () -> Unit {
            override fun invoke() {
                callbacks.onPasswordErrorChange(true)
            }
        }
