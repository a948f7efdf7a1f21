/*
 * Draws one colour swatch for the lazy row, taking its colour from StyleColors by position and
 * comparing it with the shared selection to choose its border and check mark; clicking writes that
 * colour back into the shared state, which recomposes every swatch.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.presentation.theme.Palette

// Round colour swatch; the selected one gets a thicker border and a check mark.
@Composable
internal fun LazyItemScope.ColorSwatchItem(selectedColor: MutableState<Color>, index: Int) {
    // The index comes from items(StyleColors.size) in ColorSwatchRowContent, so it stays within 0
    // until StyleColors.size.
    val color = StyleColors[index]
    // Selection is matched by colour value, not position, so two equal entries in StyleColors
    // would both show as selected.
    val isSelected = color == selectedColor.value
    // Clip comes before background so the fill is cut to a circle, and the border for the current
    // state is added through then.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(color)
            .then(
                if (isSelected) Modifier.border(
                    3.dp,
                    Palette.blue700,
                    CircleShape,
                ) else Modifier.border(1.dp, Color.LightGray, CircleShape)
            )
            .clickable(onClick = ColorSwatchClickLambda(color, selectedColor)),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Palette.blue700
            )
        }
    }
}
