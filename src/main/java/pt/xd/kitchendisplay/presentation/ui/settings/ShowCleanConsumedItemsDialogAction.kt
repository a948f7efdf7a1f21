/*
 * Opens the clean-consumed-items dialog by setting its flag in the dialog state and clearing
 * resultMessage at the same time, so no earlier result shows with the new dialog.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

private class ShowCleanConsumedItemsDialogAction(
                            private val dialogState: MutableState<ApplicationSettingsDialogState>
                        ) : () -> Unit {
                            override fun invoke() {
                                dialogState.value = dialogState.value.copy(showCleanConsumedItems = true, resultMessage = null)
                            }
                        }
