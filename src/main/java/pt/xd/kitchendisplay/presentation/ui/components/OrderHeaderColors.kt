/*
 * Pairs an order header's background colour with the colour drawn over it.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.ui.graphics.Color

data class OrderHeaderColors(
    val background: Color,
    val content: Color
)
