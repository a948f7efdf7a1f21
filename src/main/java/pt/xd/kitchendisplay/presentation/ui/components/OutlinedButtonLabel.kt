/*
 * Draws a button label as a RowScope composable extension, usable inside a button's content
 * lambda.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Single-line [label] content of an outlined button.
 */
private class OutlinedButtonLabel(private val label: String) {

    @Composable
    operator fun RowScope.invoke() {
        // Long labels stay on one line.
        Text(label, maxLines = 1)
    }
}
