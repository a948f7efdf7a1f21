package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import pt.xd.kitchendisplay.R

/**
 * Card content showing the manual image, filling the available space.
 */
internal val infoDialogManualImage: @Composable ColumnScope.() -> Unit = {
    Image(
        painter = painterResource(R.drawable.manual),
        contentDescription = stringResource(R.string.content_description_manual_kds),
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}
