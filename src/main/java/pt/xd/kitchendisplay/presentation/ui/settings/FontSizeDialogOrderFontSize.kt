/*
 * Writes the chosen order font multiplier into the shared Compose float state, then into the
 * settings manager's orderFontSizeMultiplier; no clamping happens, so a value such as 0f is stored
 * as given.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableFloatState
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class FontSizeDialogOrderFontSize(private val settingsManager: SettingsManager, private val orderFontSizeMultiplierState: MutableFloatState) :
    Function1<Float, Unit> {
    override fun invoke(value: Float) {
        orderFontSizeMultiplierState.floatValue = value
        settingsManager.orderFontSizeMultiplier = value
    }
}
