package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.ui.graphics.Color

/**
 * Generic color configuration for any item.
 */
internal data class ItemColors(
    val textColor: Color,
    val checkboxUncheckedColor: Color
)
