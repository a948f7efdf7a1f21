/*
 * Renders the print-items-on-one-ticket option as a toggle row in a column. The checked value
 * comes in as printing and each change goes out through onPrintingChange; the function keeps no
 * copy of the flag, so the caller owns and updates it.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * Printing item: switch for print-items-on-one-ticket option.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.PrintingItemContent(
    printing: Boolean,
    onPrintingChange: (Boolean) -> Unit
) {
    // isChecked and onCheckedChange are supplied and showCheckbox is left at its default, unlike
    // the tap-only rows in this package, which pass showCheckbox = false.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.printItemsOnOneTicket),
            subtitle = stringResource(R.string.printItemsOnOneTicketDesc),
            isChecked = printing,
            onCheckedChange = onPrintingChange,
            icon = {
                Icon(
                    imageVector = Icons.Default.Print,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp),
                )
            },
        )
    )
}
