/*
 * Text-change callback that writes each new string straight into the shared name state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class RuleEditorScreenNameChange(
    private val name: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newName: String) {
        name.value = newName
    }
}
