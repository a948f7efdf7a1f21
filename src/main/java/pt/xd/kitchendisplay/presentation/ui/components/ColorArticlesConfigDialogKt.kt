/*
 * Holds the slot contents for the color-articles configuration dialog: the cancel and save button
 * labels, the title and a preview. The button labels have a RowScope receiver, so they fit button
 * content slots directly. All text comes from string resources.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

// Label of the dialog's cancel button
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.cancel),
        color = MaterialTheme.colorScheme.primary
    )
}

// Label of the dialog's save button
internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.save),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The title text is fixed to white, unlike the button labels, which follow the theme's primary
 * color.
 */
internal val colorArticlesTitleContent: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.color_articles_by_time),
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Builds the dialog state from the palette's default green, yellow and red article-time colors
 * with no-op callbacks, so the preview renders on its own.
 */
internal val colorArticlesConfigDialogPreview: @Composable () -> Unit = {
    ColorArticlesConfigDialog(
        ColorArticlesDialogState(
            true,
            Palette.articleTimeGreenDefault,
            Palette.articleTimeYellowDefault,
            Palette.articleTimeRedDefault,
            { },
            { },
            { },
            { }
        ),
        { },
        { }
    )
}
