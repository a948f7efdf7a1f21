/*
 * Opens the settings menu by writing a copy of the dialog state with showMenu true; the new state
 * value triggers recomposition.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

private class ShowSettingsMenuAction(
                            private val dialogState: MutableState<ApplicationSettingsDialogState>
                        ) : () -> Unit {
                            override fun invoke() {
                                dialogState.value = dialogState.value.copy(showMenu = true)
                            }
                        }
