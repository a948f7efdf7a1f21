/*
 * Builds the sold-out articles list by merging database items with a runtime availability map
 * keyed by item id, and filters that list by text. The build method walks the database items
 * first. It takes each item's availability index from the runtime entry when one exists, and
 * otherwise from the item's own fields. It then adds runtime-only entries that are still
 * unavailable. A linked map keeps one article per id, so a database item always takes precedence
 * over a runtime entry with the same id.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import java.util.Locale
import pt.xd.kitchendisplay.utils.ItemAvailabilityUtils
import pt.xd.xdmapi.entities.MobileKitchenItem

object SoldOutArticlesListBuilder {
    data class Article(
        val id: String,
        val name: String,
        val availabilityIndex: Int
    ) {
        /**
         * Any nonzero index counts as sold out, whatever its exact value.
         */
        val isSoldOut: Boolean
            get() = availabilityIndex != 0
    }

    fun build(
        dbItems: List<MobileKitchenItem>,
        availabilityState: Map<String, ItemAvailabilityData>,
        now: Long = System.currentTimeMillis()
    ): List<Article> {
        // Writing by id means a duplicate database id keeps only the last item's article.
        val orderedArticles = linkedMapOf<String, Article>()

        dbItems.forEach { item ->
            val itemId = item.id?.takeIf { it.isNotBlank() } ?: return@forEach
            val availabilityIndex = resolveAvailabilityIndex(
                itemId = itemId,
                item = item,
                availabilityState = availabilityState,
                now = now
            )
            val availabilityEntry = availabilityState[itemId]
            orderedArticles[itemId] = Article(
                id = itemId,
                name = resolveArticleName(
                    preferredName = availabilityEntry?.displayName,
                    dbName = item.name,
                    fallbackId = itemId
                ),
                availabilityIndex = availabilityIndex
            )
        }

        // A runtime entry is added only if no database item had its id, its index is nonzero, and
        // unavailableUntil is unset (zero or less) or still ahead; with now=1000, until=500 is
        // dropped while until=0 or 2000 is kept.
        availabilityState.forEach { (itemId, availability) ->
            if (
                !orderedArticles.containsKey(itemId) &&
                availability.index != 0 &&
                (availability.unavailableUntil <= 0L || availability.unavailableUntil > now)
            ) {
                orderedArticles[itemId] = Article(
                    id = itemId,
                    name = resolveArticleName(
                        preferredName = availability.displayName,
                        dbName = null,
                        fallbackId = itemId
                    ),
                    availabilityIndex = availability.index
                )
            }
        }

        // Sold-out articles come first, then names compared case-insensitively; the sort is
        // stable, so equal keys keep map order.
        return orderedArticles.values.sortedWith(
            compareByDescending<Article> { it.isSoldOut }
                .thenBy { it.name.lowercase(Locale.ROOT) }
        )
    }

    fun filter(articles: List<Article>, query: String): List<Article> {
        val normalizedQuery = query.trim().lowercase(Locale.ROOT)
        // A blank or whitespace-only query returns the input list unchanged.
        if (normalizedQuery.isEmpty()) {
            return articles
        }

        return articles.filter { article ->
            article.name.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                article.id.lowercase(Locale.ROOT).contains(normalizedQuery)
        }
    }

    private fun resolveAvailabilityIndex(
        itemId: String,
        item: MobileKitchenItem,
        availabilityState: Map<String, ItemAvailabilityData>,
        now: Long
    ): Int {
        val runtimeAvailability = availabilityState[itemId]
        if (runtimeAvailability != null) {
            if (runtimeAvailability.index == 0) {
                return 0
            }
            // An expiry at or before now means the item is available again, so it reports 0.
            if (runtimeAvailability.unavailableUntil > 0L && runtimeAvailability.unavailableUntil <= now) {
                return 0
            }
            return runtimeAvailability.index
        }
        // Without a runtime entry the index is computed from the item's stored unavailableUntil
        // and restrictedAvailability.
        return ItemAvailabilityUtils.calculateAvailabilityIndex(
            item.unavailableUntil,
            item.restrictedAvailability
        )
    }

    // Prefers the first non-blank name that is not purely numeric, then any non-blank name, then the id.
    internal fun resolveArticleName(
        preferredName: String?,
        dbName: String?,
        fallbackId: String
    ): String {
        val candidates = listOfNotNull(
            preferredName?.takeIf { it.isNotBlank() },
            dbName?.takeIf { it.isNotBlank() }
        )

        // For example, preferred "12" and db "Soup" yield "Soup", while "12" and "34" yield "12".
        return candidates.firstOrNull { !it.isNumericOnly() }
            ?: candidates.firstOrNull()
            ?: fallbackId
    }

    private fun String.isNumericOnly(): Boolean {
        val trimmed = trim()
        return trimmed.isNotEmpty() && trimmed.all { it.isDigit() }
    }
}
