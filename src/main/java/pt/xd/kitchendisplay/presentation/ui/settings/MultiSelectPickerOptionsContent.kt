/*
 * Draws one checkbox row per id and name pair and toggles that id in the shared pendingSelection
 * set. Clicking the row and clicking the checkbox both replace the set with a new one instead of
 * changing it in place, so the state sees a new value and the list recomposes.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MultiSelectPickerOptionsContent(
    private val options: List<Pair<Int, String>>,
    private val pendingSelection: MutableState<Set<Int>>,
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyColumn: LazyListScope,
    ) {
        lazyColumn.items(
            count = options.size,
        ) { index ->
            val (id, name) = options[index]
            // Taken when the row is composed, and the row click uses it to choose between removing
            // and adding.
            val isSelected = id in pendingSelection.value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Removing an id that is missing, or adding one already present, leaves
                        // the set as it was. For example, with {1, 3} a tap on id 3 gives {1}.
                        pendingSelection.value = if (isSelected) {
                            pendingSelection.value - id
                        } else {
                            pendingSelection.value + id
                        }
                    }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = { checked ->
                        pendingSelection.value = if (checked) {
                            pendingSelection.value + id
                        } else {
                            pendingSelection.value - id
                        }
                    },
                )
                Spacer(Modifier.width(8.dp))
                Text(text = name)
            }
        }
    }
}
