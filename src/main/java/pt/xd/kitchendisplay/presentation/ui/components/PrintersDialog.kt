package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PrintersDialog(content: @Composable () -> Unit, modifier: Modifier = Modifier) {
    // Content is composed as one block that scrolls as a whole, not lazily item by item, and the
    // spacedBy gap never shows because only one item exists.
    LazyColumn(
        modifier = modifier
            .fillMaxSize() // Make LazyColumn fill the dialog
            .padding(16.dp), // Keep padding for the content within LazyColumn
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The whole content is rendered as a single lazy item
        item {
            content()
        }
    }
}
