/*
 * Renders a full-width button in Palette.blue700 as a lazy list item, labelled by
 * AddKeywordButtonLabel with the same dimens; pressing it sets the shared showAddKeywordDialog
 * state to true.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class AddKeywordButtonItem(
    private val showAddKeywordDialog: MutableState<Boolean>,
    private val dimens: ResponsiveDimens,
) {
    @Composable
    fun LazyItemScope.Content() {
        // remember keeps one lambda across recompositions, so Button gets a stable onClick; the
        // lambda holds the state object rather than its value, so it writes to the state when
        // clicked.
        val openAddKeywordDialog = remember { { showAddKeywordDialog.value = true } }
        Button(
            onClick = openAddKeywordDialog,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Palette.blue700),
            content = { AddKeywordButtonLabel(dimens)(this) },
        )
    }
}
