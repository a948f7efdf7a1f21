/*
 * Cancel button of the reset dialog, which hides the dialog without touching the keyboard
 * configuration.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CancelResetButton(showResetDialogState: MutableState<Boolean>) {
    // Remembered so the same click lambda is reused across recompositions.
    TextButton(onClick = remember {
        {
            showResetDialogState.value = false
        }
    }) { Text("Cancel") }
}
