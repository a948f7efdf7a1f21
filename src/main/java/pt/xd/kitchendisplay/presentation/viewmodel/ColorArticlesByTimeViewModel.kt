package pt.xd.kitchendisplay.presentation.viewmodel

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.toArgbInt

/**
 * ViewModel for the Color Articles by Time screen.
 * Manages the time-based coloring settings for products using [MutableStateFlow].
 *
 * Validation:
 * - Warning threshold: min 1
 * - Critical threshold: min 2, must be greater than warning
 */
@HiltViewModel
class ColorArticlesByTimeViewModel @Inject constructor(
    private val settingsManager: SettingsManager
) : ViewModel() {

    // Initial values for comparison
    private val initialGreen = Color(settingsManager.colorArticlesGreen.toInt())
    /**
     * Stored colors are narrowed with toInt() and read by Color(Int) as ARGB.
     */
    private val initialYellow = Color(settingsManager.colorArticlesYellow.toInt())
    private val initialRed = Color(settingsManager.colorArticlesRed.toInt())
    private val initialWarningThreshold = settingsManager.timeThresholdWarning
    private val initialCriticalThreshold = settingsManager.timeThresholdCritical
    private val initialColorCardBackground = settingsManager.colorCardBackground

    // Individual StateFlows for each property
    private val _greenColor = MutableStateFlow(initialGreen)
    private val _yellowColor = MutableStateFlow(initialYellow)
    private val _redColor = MutableStateFlow(initialRed)
    private val _warningThreshold = MutableStateFlow(initialWarningThreshold)
    private val _criticalThreshold = MutableStateFlow(initialCriticalThreshold)
    private val _colorCardBackground = MutableStateFlow(initialColorCardBackground)

    /**
     * Combined UI state that updates when any property changes.
     */
    val uiState: StateFlow<ColorArticlesByTimeState> = combine(
        combine(_greenColor, _yellowColor, _redColor) { green, yellow, red ->
            Triple(green, yellow, red)
        },
        combine(_warningThreshold, _criticalThreshold, _colorCardBackground) { warn, crit, colorBg ->
            Triple(warn, crit, colorBg)
        }
    ) { colors, thresholds ->
        val (green, yellow, red) = colors
        // Six sources exceed the five-flow typed overloads of combine, so they are grouped as two
        // triples and unpacked here.
        val (warningThreshold, criticalThreshold, colorCardBackground) = thresholds

        // Calculate validation errors - returns error key or null
        val warningError = validateWarningThreshold(warningThreshold)
        // Critical is checked against the current warning, so changing only the warning can raise
        // or clear the critical error, e.g. warning raised to 15 while critical is 15.
        val criticalError = validateCriticalThreshold(criticalThreshold, warningThreshold)

        val isValid = warningError == null && criticalError == null

        // Check if any property has changed
        val hasChanges = green != initialGreen ||
                yellow != initialYellow ||
                red != initialRed ||
                warningThreshold != initialWarningThreshold ||
                criticalThreshold != initialCriticalThreshold ||
                colorCardBackground != initialColorCardBackground

        // hasChanges compares with the values read at construction; saveColors does not move that
        // baseline, so it stays true after saving until the values match it again.
        ColorArticlesByTimeState(
            greenColor = green,
            yellowColor = yellow,
            redColor = red,
            warningThreshold = warningThreshold,
            criticalThreshold = criticalThreshold,
            warningThresholdError = warningError,
            criticalThresholdError = criticalError,
            colorCardBackground = colorCardBackground,
            hasChanges = hasChanges,
            isValid = isValid
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = ColorArticlesByTimeState(
            greenColor = initialGreen,
            yellowColor = initialYellow,
            redColor = initialRed,
            warningThreshold = initialWarningThreshold,
            criticalThreshold = initialCriticalThreshold,
            warningThresholdError = null,
            criticalThresholdError = null,
            colorCardBackground = initialColorCardBackground,
            hasChanges = false,
            isValid = true
        )
    )

    /**
     * Updates the green color.
     * @param color The new color value.
     */
    fun updateGreenColor(color: Color) {
        _greenColor.value = color
    }

    /**
     * Updates the yellow color.
     * @param color The new color value.
     */
    fun updateYellowColor(color: Color) {
        _yellowColor.value = color
    }

    /**
     * Updates the red color.
     * @param color The new color value.
     */
    fun updateRedColor(color: Color) {
        _redColor.value = color
    }

    /**
     * Updates the warning time threshold in minutes.
     * @param minutes The new threshold value.
     */
    fun updateWarningThreshold(minutes: Int) {
        _warningThreshold.value = minutes
    }

    /**
     * Updates the critical time threshold in minutes.
     * @param minutes The new threshold value.
     */
    fun updateCriticalThreshold(minutes: Int) {
        _criticalThreshold.value = minutes
    }

    /**
     * Updates the color card background setting.
     * @param value True to color the entire card background.
     */
    fun updateColorCardBackground(value: Boolean) {
        _colorCardBackground.value = value
    }

    /**
     * Persists the new color settings and thresholds to storage.
     */
    fun saveColors() {
        // Writes the current values as they are; this method does not consult the validation
        // result.
        settingsManager.saveArticleTimeColors(
            _greenColor.value.toArgbInt(),
            _yellowColor.value.toArgbInt(),
            _redColor.value.toArgbInt()
        )
        settingsManager.saveArticleTimeThresholds(
            _warningThreshold.value,
            _criticalThreshold.value
        )
        settingsManager.colorCardBackground = _colorCardBackground.value
    }

    /**
     * Resets all values to their defaults.
     */
    fun resetToDefaults() {
        _greenColor.value = Palette.articleTimeGreenDefault
        _yellowColor.value = Palette.articleTimeYellowDefault
        _redColor.value = Palette.articleTimeRedDefault
        // Defaults 5 and 15 pass both checks (15 > 5). Nothing is persisted until saveColors runs.
        _warningThreshold.value = 5
        _criticalThreshold.value = 15
        _colorCardBackground.value = false
    }

    /**
     * Validates the warning threshold.
     * Rules: min 1
     * @return Error key or null if valid
     */
    private fun validateWarningThreshold(value: Int): String? {
        return when {
            // Zero and negative minutes are rejected.
            value < 1 -> VALIDATION_MIN_VALUE
            else -> null
        }
    }

    /**
     * Validates the critical threshold.
     * Rules: min 2, must be greater than warning
     * @return Error key or null if valid
     */
    private fun validateCriticalThreshold(value: Int, warningValue: Int): String? {
        return when {
            value < 2 -> VALIDATION_MIN_VALUE
            // Equal values fail: warning 5 with critical 5 gives must_be_greater. The minimum
            // check runs first, so critical 1 reports min_value whatever the warning is.
            value <= warningValue -> VALIDATION_MUST_BE_GREATER
            else -> null
        }
    }

    companion object {
        /**
         * Error keys, not display text, carried in warningThresholdError and
         * criticalThresholdError.
         */
        const val VALIDATION_MIN_VALUE = "min_value"
        const val VALIDATION_MUST_BE_GREATER = "must_be_greater"
    }
}
