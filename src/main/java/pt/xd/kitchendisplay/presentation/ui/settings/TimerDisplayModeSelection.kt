package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class TimerDisplayModeSelection(
    private val timerDisplayMode: MutableState<String>,
    private val showTimer: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * Updates both states in one call, so showTimer always follows the chosen mode.
     */
    override fun invoke(mode: String) {
        timerDisplayMode.value = mode
        // The timer is shown for every mode except "none"
        showTimer.value = mode != "none"
    }
}
