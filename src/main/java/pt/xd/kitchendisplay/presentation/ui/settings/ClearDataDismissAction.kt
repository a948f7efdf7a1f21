/*
 * Closes the clear-data dialog after setting the typed password back to empty, so reopening the
 * dialog starts blank.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class ClearDataDismissAction(
    private val onDismiss: () -> Unit,
    private val password: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        password.value = ""
        onDismiss()
    }
}
