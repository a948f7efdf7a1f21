/*
 * Holds a dialog's enabled flag and its green, yellow and red colors, each paired with a callback
 * that receives a new value.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.ui.graphics.Color

/**
 * All properties are read-only, so changes go out through the callbacks. Warning and critical
 * thresholds default to 5 and 15 when not passed.
 */
data class ColorArticlesDialogState(
    val isEnabled: Boolean,
    val greenColor: Color,
    val yellowColor: Color,
    val redColor: Color,
    val onEnabledChange: (Boolean) -> Unit,
    val onGreenColorChange: (Color) -> Unit,
    val onYellowColorChange: (Color) -> Unit,
    val onRedColorChange: (Color) -> Unit,
    val warningThreshold: Int = 5,
    val criticalThreshold: Int = 15
)
