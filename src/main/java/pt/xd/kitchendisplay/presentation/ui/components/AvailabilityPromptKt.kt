/*
 * Renders a single-choice list of availability options as radio rows and supplies two previews of
 * it. It keeps no selection state of its own. The caller passes the selected index and must update
 * it from onSelect for the mark to move.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

/**
 * Lists the availability [options]; the one at [selectedIndex] is marked and a tap on any row
 * reports its index to [onSelect].
 */
@Composable
fun AvailabilityPrompt(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    options: List<String>
) {
    // Spacing and text size come from the responsive dimensions, so the rows scale with the
    // screen.
    val dimens = responsiveDimens()
    Column {
        // The list position is the value reported to onSelect, so reordering options changes what
        // each index means. An empty list draws nothing, and an index outside 0 until options.size
        // marks no row.
        options.forEachIndexed { index, option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(index) }
                    .padding(vertical = dimens.paddingSmall),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button repeats the row's click handler because it handles its own taps, so
                // tapping either the row or the button reports the same index.
                RadioButton(
                    selected = selectedIndex == index,
                    onClick = { onSelect(index) }
                )
                Spacer(modifier = Modifier.width(dimens.paddingMedium))
                Text(
                    text = option,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = dimens.textMedium
                )
            }
        }
    }
}

/**
 * Preview with the first option selected.
 */
internal val availabilityPromptFirstPreview: @Composable () -> Unit = {
    AvailabilityPrompt(
        0,
        { },
        listOf("Dispon\u00edvel para venda", "Indispon\u00edvel por 30 min", "Indispon\u00edvel por 1 hora")
    )
}

/**
 * Same options with the second one selected, showing the mark on another row.
 */
internal val availabilityPromptSecondPreview: @Composable () -> Unit = {
    AvailabilityPrompt(
        1,
        { },
        listOf("Dispon\u00edvel para venda", "Indispon\u00edvel por 30 min", "Indispon\u00edvel por 1 hora")
    )
}
