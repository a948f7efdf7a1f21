/*
 * Shows a chip's text by passing its product type id to productTypeLabel and drawing the result.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.presentation.modifierstyle.productTypeLabel

internal class RuleEditorScreenChipLabel(
    private val id: Int
) {
    @Composable
    operator fun invoke() {
        Text(productTypeLabel(id))
    }
}
