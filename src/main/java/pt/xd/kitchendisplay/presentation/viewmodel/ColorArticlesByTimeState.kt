/*
 * Immutable state for colouring articles by time: three colours, two thresholds with optional
 * error messages, a background toggle, and change and validity flags.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

import androidx.compose.ui.graphics.Color

data class ColorArticlesByTimeState(
    val greenColor: Color,
    val yellowColor: Color,
    val redColor: Color,
    val warningThreshold: Int,
    val criticalThreshold: Int,
    val warningThresholdError: String?,
    val criticalThresholdError: String?,
    val colorCardBackground: Boolean,
    val hasChanges: Boolean,
    val isValid: Boolean
)
