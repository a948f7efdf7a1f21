/*
 * Shows the rule's name tinted with the selected colour; reading both states makes it redraw as
 * either changes.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

@Composable
internal fun RuleEditorTitle(
    name: MutableState<String>,
    selectedColor: MutableState<Color>,
) {
    // ifEmpty catches only an empty string, so a name of spaces is shown as is rather than the
    // unnamed fallback.
    val titleText = name.value.ifEmpty { stringResource(R.string.unnamed_rule) }
    Text(
        text       = titleText,
        color      = selectedColor.value,
    )
}
