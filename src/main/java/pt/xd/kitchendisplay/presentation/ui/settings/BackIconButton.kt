/*
 * Renders a back-arrow icon button from a class instance, whose composable invoke lets callers use
 * it like a function.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackIconButton(
    private val onBackClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Each click runs the constructor's lambda directly.
        IconButton(onClick = onBackClick) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null
            )
        }
    }
}
