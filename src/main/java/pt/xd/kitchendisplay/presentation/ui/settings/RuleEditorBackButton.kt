/*
 * Draws a text button labelled with a left arrow that calls the given back callback when tapped.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun RuleEditorBackButton(onBackClick: () -> Unit) {
    TextButton(
        onClick = onBackClick,
    ) { Text("←") }
}
