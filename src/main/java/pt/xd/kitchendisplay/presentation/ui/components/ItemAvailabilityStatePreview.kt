/*
 * Renders the localized sold-out label as a standalone Text in a design-time preview, using theme
 * colour and typography with small horizontal and vertical padding.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import pt.xd.kitchendisplay.R

@Preview(showBackground = true, name = "ItemAvailabilityState Sold Out Preview")
@Composable
private fun ItemAvailabilityStatePreview() {
    // stringResource resolves the label against the preview's configuration, so switching the
    // preview locale changes the shown text.
    val text = stringResource(R.string.sold_out)
    // No background is drawn here, so the showBackground backdrop is the only surface behind the
    // onErrorContainer-coloured text.
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.labelMedium
    )
}
