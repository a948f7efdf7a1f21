/*
 * Callback object that forwards each Boolean it receives into the
 * handleComplementsAsIndependentItems setting, overwriting the value held before.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class HandleComplementsAsIndependentItemsSetter(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        settingsManager.handleComplementsAsIndependentItems = value
    }
}
