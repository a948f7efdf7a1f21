/*
 * Callable action that closes the logo examples and drops any result message by publishing a
 * changed copy of the dialog state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

private class CloseDialogStateAction(
            private val callbacks: OverlayDialogCallbacks,
            private val dialogState: ApplicationSettingsDialogState
        ) : () -> Unit {
            override fun invoke() {
                // Only these two fields change; every other field keeps the value held by the
                // state passed in at construction.
                callbacks.onDialogStateChange(
                    dialogState.copy(
                        showLogoExamples = false,
                        resultMessage = null
                    )
                )
            }
        }
