package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Bound to SettingsManager.colorCardBackground; invoke passes the Boolean straight to
 * the receiver.
 */
private class ColorCardBackgroundSetter(
    private val receiver: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.colorCardBackground = p1
    }
}
