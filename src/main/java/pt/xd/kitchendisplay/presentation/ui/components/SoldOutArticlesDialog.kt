/*
 * Shows a large dialog that lists articles with their sold-out status and lets the user search
 * them and switch each one between available and sold out for a chosen duration.
 * SoldOutArticlesDialog collects the shared ItemAvailabilityState map and rebuilds the catalogue
 * on Dispatchers.IO through buildArticlesCatalogue whenever that map changes, then filters it by
 * the search text before ArticleList renders it. ArticleAvailabilityRow renders one article and
 * reports taps through callbacks. markItemAvailable and markItemSoldOut write the local store,
 * call ItemAvailabilityUtils and then publish to ItemAvailabilityState, whose map the dialog is
 * collecting. Availability index 0 means available, and 1 to 4 pick the 3, 6, 12 or 24 hour
 * labels.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.utils.ItemAvailabilityUtils
import pt.xd.xdmapi.AppLogger

/**
 * Keeps three pieces of remembered state: the built catalogue, the query text and a nullable id
 * that is handed to ArticleList. Only the catalogue depends on availability; the query and the id
 * persist across rebuilds while the dialog stays composed.
 */
@Composable
fun SoldOutArticlesDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val responsive = responsiveDimens()
    // Each new map emitted by the shared state recomposes this dialog and, because it keys the
    // effect below, restarts the catalogue build.
    val itemAvailabilityState by ItemAvailabilityState.state.collectAsState()
    // Starts empty, so the list shows nothing until the first IO build returns.
    val articles = remember { mutableStateOf<List<SoldOutArticlesListBuilder.Article>>(emptyList()) }
    val searchQuery = remember { mutableStateOf("") }
    val expandedItemId = remember { mutableStateOf<String?>(null) }

    // Rebuild the catalogue off the main thread whenever availability changes
    LaunchedEffect(itemAvailabilityState) {
        // A newer map cancels this effect, and withContext checks cancellation when it resumes, so
        // a build started for an older map does not assign its result over a newer one.
        articles.value = withContext(Dispatchers.IO) {
            buildArticlesCatalogue(context, itemAvailabilityState)
        }
    }

    // Keyed on both the list and the query, so filtering reruns only when one of them changes and
    // not on other recompositions such as toggling a row.
    val visibleArticles = remember(articles.value, searchQuery.value) {
        SoldOutArticlesListBuilder.filter(articles.value, searchQuery.value)
    }

    // Turning off the platform default width lets the card's 0.7 and 0.8 fractions size against
    // the window rather than a standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Card(
            modifier = modifier
                .fillMaxWidth(0.7f)
                .fillMaxHeight(0.8f),
            shape = RoundedCornerShape(responsive.cornerXLarge),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = responsive.elevationXXLarge)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(responsive.paddingLarge)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.sold_out),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // Both this button and a dismiss request from the dialog only call onDismiss,
                    // so the caller must stop composing the dialog to close it.
                    IconButton(onClick = onDismiss) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = null)
                    }
                }

                Spacer(modifier = Modifier.height(responsive.paddingMedium))

                // Each keystroke stores the text, which changes a key of visibleArticles and
                // triggers a new filter pass.
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(responsive.paddingMedium))

                // The weight makes the list fill the height left under the header and the search
                // field, so long lists scroll inside the card.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(responsive.paddingSmall)
                ) {
                    // ArticleList's result is invoked with this LazyListScope as its argument, so
                    // the items it declares land in this column.
                    ArticleList(visibleArticles, expandedItemId, context)(this)
                }
            }
        }
    }
}

/**
 * Stateless row: the caller owns the expansion flag and the actions. For a sold-out article the
 * button calls onMarkAvailable at once. For an available one it only toggles the duration buttons,
 * and sold out is committed when a duration is tapped, which calls onMarkSoldOut with 1 to 4.
 */
@Composable
internal fun ArticleAvailabilityRow(
    article: SoldOutArticlesListBuilder.Article,
    showDurationOptions: Boolean,
    onToggleDurationOptions: () -> Unit,
    onMarkAvailable: () -> Unit,
    onMarkSoldOut: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val responsive = responsiveDimens()
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(responsive.cornerMedium),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(responsive.paddingLarge)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = article.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(modifier = Modifier.height(responsive.paddingXSmall))

                    // The sold-out status reuses the duration label. For example, index 3 renders
                    // the sold_out_duration string filled with the 12-hour text.
                    val statusText = if (article.isSoldOut) {
                        stringResource(R.string.sold_out_duration, soldOutDurationLabel(article.availabilityIndex))
                    } else {
                        stringResource(R.string.article_available)
                    }

                    val statusColor = if (article.isSoldOut) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }

                    Text(
                        text = statusText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = statusColor
                    )
                }

                Spacer(modifier = Modifier.width(responsive.paddingMedium))

                OutlinedButton(
                    onClick = if (article.isSoldOut) onMarkAvailable else onToggleDurationOptions
                ) {
                    Text(
                        text = if (article.isSoldOut) {
                            stringResource(R.string.mark_available)
                        } else {
                            stringResource(R.string.mark_sold_out)
                        }
                    )
                }
            }

            // The duration buttons stay hidden for a sold-out article even if showDurationOptions
            // is still true, such as right after a duration was chosen.
            if (!article.isSoldOut && showDurationOptions) {
                Spacer(modifier = Modifier.height(responsive.paddingSmall))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(responsive.paddingSmall),
                    verticalAlignment = Alignment.Top
                ) {
                    // These index-to-label pairs must stay in step with soldOutDurationLabel and
                    // with the index given to calculateUnavailableUntil, or a row's status text
                    // would disagree with the button that was pressed.
                    listOf(
                        Pair(1, stringResource(R.string.hours_3)),
                        Pair(2, stringResource(R.string.hours_6)),
                        Pair(3, stringResource(R.string.hours_12)),
                        Pair(4, stringResource(R.string.hours_24))
                    ).forEach { pair ->
                        val index = pair.first
                        val label = pair.second
                        OutlinedButton(
                            onClick = { onMarkSoldOut(index) },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(
                                text = label,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps a duration index to its label. Any value outside 1 to 4 falls back to the plain sold-out
 * text instead of failing.
 */
@Composable
private fun soldOutDurationLabel(index: Int): String {
    return when (index) {
        1 -> stringResource(R.string.hours_3)
        2 -> stringResource(R.string.hours_6)
        3 -> stringResource(R.string.hours_12)
        4 -> stringResource(R.string.hours_24)
        else -> stringResource(R.string.sold_out)
    }
}

/**
 * Called on Dispatchers.IO from the dialog. It reads every item from the offline provider on each
 * call, gives the provider the application context rather than the composition's, and merges the
 * items with the availability map.
 */
internal fun buildArticlesCatalogue(
    context: Context,
    availabilityState: Map<String, ItemAvailabilityData>
): List<SoldOutArticlesListBuilder.Article> {
    val provider = OfflineDataProvider(context.applicationContext)
    return SoldOutArticlesListBuilder.build(provider.getAllItems(), availabilityState)
}

/**
 * Index 0 with an until-time of 0 marks the item available. The local store is written first, then
 * ItemAvailabilityUtils is told, then the shared state is updated with the display name.
 */
internal fun markItemAvailable(context: Context, itemId: String, itemName: String) {
    updateLocalItemAvailability(context, itemId, 0, 0L)
    ItemAvailabilityUtils.changeItemAvailability(context, itemId, 0)
    ItemAvailabilityState.set(itemId, 0, displayName = itemName)
}

internal fun markItemSoldOut(context: Context, itemId: String, itemName: String, index: Int) {
    // restoreAt is computed once and passed to both the local store and the shared state, so both
    // hold the same until-time. Index 2, for example, is the 6-hour option.
    val restoreAt = ItemAvailabilityUtils.calculateUnavailableUntil(index)
    updateLocalItemAvailability(context, itemId, index, restoreAt)
    ItemAvailabilityUtils.changeItemAvailability(context, itemId, index)
    ItemAvailabilityState.set(itemId, index, restoreAt, itemName)
}

private fun updateLocalItemAvailability(
    context: Context,
    itemId: String,
    availabilityIndex: Int,
    unavailableUntil: Long
) {
    // The local store keeps only a 0 or 1 flag: index 0 gives 0 and any other index gives 1. The
    // chosen duration survives only through unavailableUntil.
    val availability = if (availabilityIndex == 0) 0 else 1
    // A failure here is logged and swallowed, so the calling mark function still goes on to notify
    // ItemAvailabilityUtils and update the shared state.
    try {
        OfflineDataProvider(context).updateItemAvailability(itemId, availability, unavailableUntil)
    } catch (e: Exception) {
        AppLogger.logError(
            pt.xd.xdmapi.R.string.error,
            arrayOf("Error updating local item availability for itemId: $itemId"),
            e
        )
    }
}
