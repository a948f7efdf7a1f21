/*
 * Supplies the action-row content of a top bar: a single add button that places a new default rule
 * into the shared editing state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule

internal class TopBarActions(
    private val editingRule: MutableState<ModifierStyleRule?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        IconButton(
            onClick = { editingRule.value = ModifierStyleRule.createDefault() },
            content = { Icon(Icons.Default.Add, contentDescription = null) },
        )
    }
}
