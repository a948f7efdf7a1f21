/*
 * Keeps a process-wide map from item key to unavailability data in a state flow, plus composable
 * readers and a badge for the UI. Setting index 0 removes a key, so stored entries carry non-zero
 * indexes. An unavailableUntil above zero is an expiry in epoch milliseconds. After it, getIndex
 * drops the entry when read, refreshFromItems drops all such entries before merging, and the
 * composable readers report it as available without changing state. Writes use compare-and-set
 * loops, so concurrent writers retry rather than overwrite each other.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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

object ItemAvailabilityState {
    private const val TAG = "ItemAvailabilityState"
    
    private val _state = MutableStateFlow<Map<String, ItemAvailabilityData>>(emptyMap()) // Key: itemKey
    val state: StateFlow<Map<String, ItemAvailabilityData>> = _state.asStateFlow()

    /**
     * A null or blank displayName keeps the stored name, so callers can change the index without
     * resending it.
     */
    fun set(itemKeyId: String, index: Int, unavailableUntil: Long = 0L, displayName: String? = null) {
        val existingData = _state.value[itemKeyId]
        val normalizedDisplayName = displayName?.takeIf { it.isNotBlank() } ?: existingData?.displayName
        // Used only for logging; with no existing entry the first comparison is already true.
        val dataChanged = existingData?.index != index ||
                existingData.unavailableUntil != unavailableUntil ||
                existingData.displayName != normalizedDisplayName
        // Each attempt rebuilds the map from the latest value and retries if another writer
        // swapped it first.
        while (true) {
            val current = _state.value
            
            val newState = if (index == 0) {
                // Remove from unavailable state
                current - itemKeyId
            } else {
                // Add/Update unavailable state
                current + (itemKeyId to ItemAvailabilityData(index, unavailableUntil, normalizedDisplayName))
            }
            
            if (_state.compareAndSet(current, newState)) {
                break
            }
        }
        if (dataChanged) {
            Log.d(TAG, "Item $itemKeyId availability changed: index=$index, unavailableUntil=$unavailableUntil, name=$normalizedDisplayName")
        }
    }
    
    /**
     * Reading can write: an entry with unavailableUntil 1000 read at time 1500 is removed through
     * set and reported as 0.
     */
    fun getIndex(itemKeyId: String): Int {
        val data = _state.value[itemKeyId] ?: return 0
        // Check if snooze has expired
        if (data.unavailableUntil > 0L && data.unavailableUntil <= System.currentTimeMillis()) {
            // Snooze expired, remove from unavailable state
            set(itemKeyId, 0)
            return 0
        }
        return data.index
    }
    
    /**
     * Refresh and clean up expired snooze entries, and update state from items.
     */
    fun refreshFromItems(items: List<Pair<String, ItemAvailabilityData>>) {
        val now = System.currentTimeMillis()
        while (true) {
            val current = _state.value
            val cleanedState = current.filterValues { data ->
                data.unavailableUntil <= 0L || data.unavailableUntil > now
            }
            if (_state.compareAndSet(current, cleanedState)) {
                break
            }
        }
        
        // Update from new items
        var updatedCount = 0
        // An index-0 item is applied only when its key exists, so it removes that entry instead of
        // being ignored.
        items.forEach { (itemKeyId, data) ->
            if (data.index != 0 || _state.value.containsKey(itemKeyId)) {
                val existingState = _state.value[itemKeyId]
                // A blank incoming name counts as matching, because set would keep the stored name
                // anyway.
                val alreadyCurrent = existingState?.index == data.index &&
                        existingState.unavailableUntil == data.unavailableUntil &&
                        (data.displayName.isNullOrBlank() || existingState.displayName == data.displayName)
                if (!alreadyCurrent) {
                    set(itemKeyId, data.index, data.unavailableUntil, data.displayName)
                    updatedCount++
                }
            }
        }
        
        if (updatedCount > 0) {
            Log.d(TAG, "Refreshed availability state: $updatedCount items updated")
        }
    }
    
    /**
     * Counts every stored entry, including expired ones not yet cleaned up.
     */
    fun getUnavailableItemCount(): Int {
        return _state.value.size
    }
}

/**
 * Reading the flow makes the caller run again whenever any entry changes; the clock is checked
 * only on those runs, so time passing alone does not trigger one.
 */
@Composable
fun isItemUnavailable(itemId: String?): Boolean {
    val availability = ItemAvailabilityState.state.collectAsState()
    if (itemId.isNullOrEmpty()) return false
    val entry = availability.value[itemId] ?: return false
    val now = System.currentTimeMillis()
    // An unavailability period that has already ended counts as available.
    if (entry.unavailableUntil > 0L && entry.unavailableUntil <= now) return false
    return entry.index != 0
}

@Composable
fun getItemAvailabilityIndex(itemId: String?): Int {
    val availability = ItemAvailabilityState.state.collectAsState()
    if (itemId.isNullOrEmpty()) return 0
    val entry = availability.value[itemId] ?: return 0
    val now = System.currentTimeMillis()
    // Same rule as getIndex, but an expired entry is reported as 0 and left in place.
    return if (entry.unavailableUntil > 0L && entry.unavailableUntil <= now) 0 else entry.index
}

/**
 * ColorPainter has no intrinsic size, so the icon takes the default icon size as a solid dot, and
 * the unspecified tint keeps its color. The 999 dp corner radius rounds the surface fully.
 */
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
            tint = Color.Unspecified
        )
    }
}
