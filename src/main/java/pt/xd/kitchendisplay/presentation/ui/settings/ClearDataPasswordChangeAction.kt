/*
 * Writes each new password text into the shared state that ClearDataConfirmAction reads when
 * confirming.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class ClearDataPasswordChangeAction(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
    }
}
