/*
 * Selection handler that writes the chosen identification mode into the shared Compose state, so
 * composables reading it recompose.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class IdentificationModeSelection(
    private val identificationMode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(mode: String) {
        identificationMode.value = mode
    }
}
