package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Row content with one swatch per entry of StyleColors.
internal fun ColorSwatchRowContent(selectedColor: MutableState<Color>): LazyListScope.() -> Unit {
    // Items have no explicit key, so each swatch is identified by its position.
    return {
        items(StyleColors.size) { index ->
            ColorSwatchItem(selectedColor, index)
        }
    }
}
