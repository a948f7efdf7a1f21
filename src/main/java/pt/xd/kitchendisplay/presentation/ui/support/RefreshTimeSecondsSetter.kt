package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Bound to SettingsManager.refreshTimeSeconds; invoke passes the Int straight to the
 * receiver.
 */
private class RefreshTimeSecondsSetter(
    private val receiver: SettingsManager
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        receiver.refreshTimeSeconds = p1
    }
}
