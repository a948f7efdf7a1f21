/*
 * Emits one card per view option into a lazy list, with every card reading and writing one shared
 * state that holds the chosen id.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/** Horizontal strip of selectable views. */
internal class ViewSelectionDialogOptions(
  private val viewOptions: List<ViewOption>,
  private val selectedViewId: MutableIntState,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // Keys are option ids, so duplicate ids make the lazy list throw.
    scope.items(
      count = viewOptions.size,
      key = { viewOptions[it].id },
      contentType = { null },
    ) { index ->
      val option = viewOptions[index]
      val isSelected = selectedViewId.value == option.id
      ViewOptionCard(
        option = option,
        isSelected = isSelected,
        onClick = remember(option) { { selectedViewId.intValue = option.id } },
      )
    }
  }
}
