/*
 * Shows a cross-labelled delete text button within a row, but only when editing an existing rule.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RuleEditorDeleteButton(
    isNewRule : Boolean,
    onDelete  : () -> Unit,
) {
    // For a new rule nothing is emitted.
    if (!isNewRule) {
        TextButton(onClick = onDelete) {
            Text("✕")
        }
    }
}
