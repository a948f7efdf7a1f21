/*
 * Draws the text-style settings section: a header, then a row with a bold and an italic toggle
 * button. Each button's selected look is read from caller-owned state, and its click handler
 * object is built from that same state. The row therefore recomposes whenever the caller's flags
 * change.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

@Composable
internal fun TextStyleItem(
    dimens: ResponsiveDimens,
    isBold: MutableState<Boolean>,
    isItalic: MutableState<Boolean>
) {
    SectionHeader(stringResource(R.string.text_style))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(dimens.paddingSmall))
    // Top alignment lines the buttons up along their upper edges even when their heights differ.
    Row(
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
        verticalAlignment = Alignment.Top
    ) {
        // Each button previews the style it toggles: this one draws its letter bold, and the next
        // draws its letter italic.
        StyleToggleButton(
            text = "B",
            isSelected = isBold.value,
            onClick = BoldToggleClickLambda(isBold),
            fontWeight = FontWeight.Bold
        )
        StyleToggleButton(
            text = "I",
            isSelected = isItalic.value,
            onClick = ItalicToggleClickLambda(isItalic),
            fontStyle = FontStyle.Italic
        )
    }
}
