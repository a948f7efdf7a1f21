/*
 * Click handler that removes every occurrence of one id by assigning a newly filtered list to the
 * shared state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class RuleEditorScreenChipRemove(
    private val productTypeIds: MutableState<List<Int>>,
    private val id: Int
) : () -> Unit {
    override fun invoke() {
        productTypeIds.value = productTypeIds.value.filter { it != id }
    }
}
