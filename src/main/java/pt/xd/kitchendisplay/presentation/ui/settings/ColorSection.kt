/*
 * Lays out the colour part of a settings list item: a header, a small gap, then a horizontally
 * scrolling row of swatches that all read and write the same selectedColor state, so tapping one
 * swatch recomposes the row and moves the selection mark.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

@Composable
internal fun LazyItemScope.ColorSection(dimens: ResponsiveDimens, selectedColor: MutableState<Color>) {
    SectionHeader(stringResource(R.string.style_color))
    Spacer(Modifier.height(dimens.paddingSmall))
    val horizontal = Arrangement.spacedBy(dimens.paddingMedium)
    LazyRow(
        horizontalArrangement = horizontal,
        content = ColorSwatchRowContent(selectedColor)
    )
}
