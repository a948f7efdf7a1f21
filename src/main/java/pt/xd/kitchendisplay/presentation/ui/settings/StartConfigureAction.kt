/*
 * Marks the given action as the one being configured by writing it into the shared
 * configuringAction state, replacing any previous action.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction

internal class StartConfigureAction(
    private val action: KeyboardAction,
    private val configuringAction: MutableState<KeyboardAction?>
) : () -> Unit {
    override fun invoke() {
        configuringAction.value = action
    }
}
