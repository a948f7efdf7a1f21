/*
 * Holds three pieces of button text. Each lambda puts a localized string into a Text, and its
 * RowScope receiver lets it be passed as the content of a Material3 button.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

/**
 * Private and never invoked in this file, so any use must come from elsewhere in this file.
 */
private val closeButtonText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.close))
}

private val markAsAvailableText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.mark_as_available))
}

private val markAsSoldOutText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.mark_as_sold_out))
}
