/*
 * Draws the font-size settings section: a header, a slider between a small and a large letter
 * sample, and a percentage readout below. The slider and the readout both read the caller-owned
 * multiplier state, and the slider's change callback writes back into it, so moving the slider
 * also updates the readout. This composable keeps no state of its own, so the caller must hold the
 * state across recompositions.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.ui.components.SliderWithSteppers
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

@Composable
internal fun FontSizeItem(
    dimens: ResponsiveDimens,
    fontSizeMultiplier: MutableFloatState
) {
    SectionHeader(stringResource(R.string.complement_font_size))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(dimens.paddingSmall))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "A",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = dimens.textSmall
        )
        // 0.8 to 2.0 in 0.2 increments gives seven values (0.8, 1.0, 1.2, 1.4, 1.6, 1.8, 2.0),
        // five of them between the ends, which steps = 5 matches. weight(1f) gives the slider all
        // width left over between the two letters.
        SliderWithSteppers(
            value = fontSizeMultiplier.floatValue,
            onValueChange = { fontSizeMultiplier.floatValue = it },
            valueRange = 0.8f..2.0f,
            step = 0.2f,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = dimens.paddingSmall),
            steps = 5
        )
        Text(
            text = "A",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = dimens.textXLarge,
            fontWeight = FontWeight.Bold
        )
    }
    // toInt truncates rather than rounds, so 1.0 shows 100% and any fractional percent is dropped.
    Text(
        text = "${(fontSizeMultiplier.floatValue * 100).toInt()}%",
        color = MaterialTheme.colorScheme.primary,
        fontSize = dimens.textMedium,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}
