/*
 * Setter that copies the toggled value into the shared timer visibility state, which makes
 * composables reading it recompose.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowTimerSetter(
    private val showTimer: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        showTimer.value = enabled
    }
}
