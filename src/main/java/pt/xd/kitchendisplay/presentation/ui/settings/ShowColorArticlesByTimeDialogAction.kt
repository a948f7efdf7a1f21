/*
 * Opens the colour-articles-by-time dialog by writing a copy of the state with
 * showColorArticlesByTime true; the other dialog flags keep their values.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

private class ShowColorArticlesByTimeDialogAction(
                            private val dialogState: MutableState<ApplicationSettingsDialogState>
                        ) : () -> Unit {
                            override fun invoke() {
                                dialogState.value = dialogState.value.copy(showColorArticlesByTime = true)
                            }
                        }
