/*
 * Draws one input chip per product type id in a full-width row spaced by the small padding. Each
 * chip shows the type's label and a close button that removes its id from the shared list. Tapping
 * the chip body does nothing, so only the trailing icon changes the list.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class RuleEditorScreenChipRow(
    private val dimens: ResponsiveDimens,
    private val productTypeIds: MutableState<List<Int>>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
            verticalAlignment = Alignment.Top
        ) {
            // Reading the state value here makes the row recompose after a removal, leaving one
            // chip fewer. An empty list draws an empty row. With duplicate ids, for example [3,
            // 3], two chips appear and one removal clears both.
            productTypeIds.value.forEach { id ->
                InputChip(
                    selected = false,
                    onClick = RuleEditorScreenChipNoOp,
                    label = { RuleEditorScreenChipLabel(id)() },
                    trailingIcon = {
                        RuleEditorScreenChipRemoveButton(
                            id = id,
                            productTypeIds = productTypeIds
                        )()
                    }
                )
            }
        }
    }
}
