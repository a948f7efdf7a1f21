/*
 * Opens the keyboard configuration dialog by writing a copy of the dialog state with
 * showKeyboardConfig true and every other field unchanged.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

private class ShowKeyboardConfigDialogAction(
                            private val dialogState: MutableState<ApplicationSettingsDialogState>
                        ) : () -> Unit {
                            override fun invoke() {
                                dialogState.value = dialogState.value.copy(showKeyboardConfig = true)
                            }
                        }
