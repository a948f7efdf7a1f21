/*
 * Applies the toggled value to the strikethroughOnComplete Compose state and then to the
 * same-named SettingsManager property, keeping both in step on every call.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

class StrikethroughOnCompleteHandler(
    private val settingsManager: SettingsManager,
    private val strikethroughOnComplete: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        strikethroughOnComplete.value = enabled
        settingsManager.strikethroughOnComplete = enabled
    }
}
