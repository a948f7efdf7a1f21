/*
 * Adds a support row to the settings column whose only behaviour is calling onSupportClick on tap;
 * its text comes entirely from string resources and nothing is stored.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * Support item: triggers [onSupportClick] when tapped.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.SupportItemContent(onSupportClick: () -> Unit) {
    // Setting showCheckbox to false with an onClick makes this a tap row. The Help icon is taken
    // from the AutoMirrored set, so it flips in right-to-left layouts, and its null
    // contentDescription leaves it decorative.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.support),
            subtitle = stringResource(R.string.supportdesc),
            showCheckbox = false,
            onClick = onSupportClick,
            icon = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Help,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp),
                )
            },
        )
    )
}
