/*
 * Holds an order card's colors, border width and elevation as one immutable value with data-class
 * equality.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal data class OrderCardVisuals(
    val headerColor: Color,
    val headerTextColor: Color,
    val textColor: Color,
    val containerColor: Color,
    val borderColor: Color,
    val borderWidth: Dp,
    val cardElevation: Dp
)
