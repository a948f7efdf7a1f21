/*
 * Draws the small close button on a product type chip. Clicking it runs a
 * RuleEditorScreenChipRemove built from this chip's id and the shared list state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal class RuleEditorScreenChipRemoveButton(
    private val id: Int,
    private val productTypeIds: MutableState<List<Int>>
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = remember(id) {
                RuleEditorScreenChipRemove(
                    productTypeIds = productTypeIds,
                    id = id
                )
            },
            modifier = Modifier.size(18.dp),
            content = { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.remove), modifier = Modifier.size(14.dp)) }
        )
    }
}
