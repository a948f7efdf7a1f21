/*
 * Groups a confirm button's label, accessibility description and icon.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ConfirmButtonConfig(
    val label: String,
    val contentDescription: String,
    val icon: ImageVector
)
