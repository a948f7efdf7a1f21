package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

@Composable
fun isItemUnavailable(itemId: String?): Boolean {
    // Collected before the early returns so every call subscribes and recomposes when the state
    // changes.
    val availability = ItemAvailabilityState.state.collectAsState()
    if (itemId.isNullOrEmpty()) return false
    val entry = availability.value[itemId] ?: return false
    // The clock is read only during composition; an unavailableUntil of zero never expires.
    val now = System.currentTimeMillis()
    // An unavailability period that has already ended counts as available.
    if (entry.unavailableUntil > 0L && entry.unavailableUntil <= now) return false
    // Index 0 means available, and null, empty or unknown ids also count as available.
    return entry.index != 0
}

@Composable
fun getItemAvailabilityIndex(itemId: String?): Int {
    val availability = ItemAvailabilityState.state.collectAsState()
    if (itemId.isNullOrEmpty()) return 0
    val entry = availability.value[itemId] ?: return 0
    val now = System.currentTimeMillis()
    // Same expiry rule as isItemUnavailable, so expired, unknown or missing ids give index 0.
    return if (entry.unavailableUntil > 0L && entry.unavailableUntil <= now) 0 else entry.index
}

@Composable
fun UnavailableBadge(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        Icon(
            painter = ColorPainter(MaterialTheme.colorScheme.onErrorContainer),
            contentDescription = stringResource(R.string.item_unavailable),
            modifier = Modifier.padding(4.dp),
            tint = Color.Transparent
        )
    }
}
