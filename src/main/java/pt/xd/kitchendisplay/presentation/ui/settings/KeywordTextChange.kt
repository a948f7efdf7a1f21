/*
 * Text-field change handler that stores each new string in the shared text state untrimmed.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class KeywordTextChange(
    private val text: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        text.value = it
    }
}
