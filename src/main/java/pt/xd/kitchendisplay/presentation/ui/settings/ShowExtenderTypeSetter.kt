/*
 * Setter that copies the toggled value into the shared extender-type visibility state, which makes
 * composables reading it recompose.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowExtenderTypeSetter(
    private val showExtenderType: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        showExtenderType.value = enabled
    }
}
