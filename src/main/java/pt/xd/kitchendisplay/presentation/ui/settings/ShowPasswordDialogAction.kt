/*
 * Callable action that sets the password dialog flag to true; invoking it while the dialog is
 * already shown changes nothing.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowPasswordDialogAction(
                private val showPasswordDialog: MutableState<Boolean>
            ) : () -> Unit {
                override fun invoke() {
                    showPasswordDialog.value = true
                }
            }
