/*
 * Draws the 18dp close icon of an action tile, labelled with the clear-key string. Its tint
 * depends on whether that action's binding is already cleared.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import pt.xd.kitchendisplay.R

internal class KeyboardActionTileClearIcon(
    private val isCleared: Boolean
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.keyboard_clear_key),
            modifier = Modifier.size(18.dp),
            tint = if (isCleared) {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            } else {
                MaterialTheme.colorScheme.error
            }
        )
    }
}
