/*
 * Draws an IconButton with the given icon content, and a tap calls onBackClick with no other side
 * effect.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NavigationIconContent(
    val onBackClick: () -> Unit,
    val icon: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBackClick,
            content = icon,
        )
    }
}
