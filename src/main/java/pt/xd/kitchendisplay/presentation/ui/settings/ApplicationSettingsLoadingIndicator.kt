/*
 * Draws a small circular progress spinner sized like the neighbouring 20dp icons.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ApplicationSettingsLoadingIndicator {
    @Composable
    operator fun invoke() {
        // No progress value is passed, so the spinner is indeterminate; the 2dp stroke keeps it
        // thin at this small size.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
    }
}
