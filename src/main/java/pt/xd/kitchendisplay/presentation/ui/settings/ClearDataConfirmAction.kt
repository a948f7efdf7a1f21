/*
 * Passes the password typed so far to the confirm callback, reading the state at the moment of the
 * click.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class ClearDataConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val password: MutableState<String>
) : () -> Unit {
    override fun invoke() = onConfirm(password.value)
}
