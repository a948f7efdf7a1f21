/*
 * The title item of the keyboard actions section: bold titleMedium text in the onSurface colour,
 * with 4 dp of padding above and below.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * The LazyGridItemScope receiver means this can only be used as the content of a lazy grid item.
 */
internal val keyboardActionsSectionTitle: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.keyboard_actions_title),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
    )
}
