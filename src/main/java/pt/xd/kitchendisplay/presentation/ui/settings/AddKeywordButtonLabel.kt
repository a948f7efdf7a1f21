/*
 * Renders the localized add-keyword label as medium-weight text sized from the responsive
 * dimensions, as an object invoked like a row content function.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

internal class AddKeywordButtonLabel(
    private val dimens: ResponsiveDimens
) {
    /**
     * Only the text size comes from dimens, so the label scales with the screen class.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            stringResource(R.string.add_keyword),
            fontSize = dimens.textMedium,
            fontWeight = FontWeight.Medium
        )
    }
}
