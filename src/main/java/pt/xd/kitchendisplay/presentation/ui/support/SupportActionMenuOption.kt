/*
 * Describes one menu entry: label, vector icon, accessibility description and a click callback.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import androidx.compose.ui.graphics.vector.ImageVector

data class SupportActionMenuOption(
    val text: String,
    val icon: ImageVector,
    val contentDescription: String,
    val onClick: () -> Unit
)
