package pt.xd.kitchendisplay.presentation.ui.orders

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.Locale
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.BoardZoneResolver
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@SuppressLint("NotifyDataSetChanged")
open class ViewFragment: Fragment() {
    private var receivedOrders: ArrayList<MobileKitchenOrder>? = ArrayList()
    private var archivedOrders: ArrayList<MobileKitchenOrder>? = ArrayList()
    private var adapter2    : RecyclerView.Adapter<*>? = null
    private var currentFilterCriteria: KdsFilterCriteria? = null
    private lateinit var act: StartActivity
    private val defaultStringMap: Map<Int, String> by lazy {
        mapOf(
            R.string.unknown to "Unknown",
            R.string.operation_success to "Operation successful",
            R.string.operation_failed to "Operation failed",
            R.string.error_serialization to "Serialization error",
            R.string.no_description to "No description",
            R.string.ok_allcaps to "OK",
            R.string.minutes_short to "min",
            R.string.seconds_short to "sec",
            R.string.no_table to "No Table",
            R.string.eat_in to "Eat In",
            R.string.take_out to "Take Out",
            R.string.permission_denied to "Permission denied",
            R.string.location to "Location",
            R.string.printers to "Printers",
            R.string.order to "Order",
            R.string.default_error_message to "An error occurred",
            R.string.cancel_printing to "Cancel Printing",
            R.string.group_up to "Group Up",
            R.string.stage to "Stage",
            R.string.movement_add to "Added",
            R.string.movement_subtract to "Removed",
            R.string.archived_orders_title to "Archived Orders",
            R.string.settings_title to "Settings",
            R.string.search_hint to "Search orders...",
            R.string.preparation_time_total to "Prep Time",
            R.string.print_dialog_title to "Print Dialog",
            R.string.dialog_cancel_button to "Cancel",
            R.string.search_content_hint to "Search items...",
            R.string.search_toggle_content_description to "Toggle search"
        )
    }

    /**
     * Checks whether the given content already exists in the archived order; if not, finds the
     * index at which it should be inserted to keep the contents sorted by id
     */
    private fun findContentPosition(archivedOrder: MobileKitchenOrder, orderContent: MobileKitchenOrderContent): ContentSearchResult {
        // First check if already exists
        val existingContent = findMatchingContent(archivedOrder, orderContent)
        if (existingContent != null) {
            // When found is true the position is not meaningful; callers should use only the flag
            // in that case.
            return ContentSearchResult(found = true, position = 0)
        }
        
        // An id of 0 counts as unset, so the guid hash is used instead, and 0 when there is no
        // guid. Such an item sorts before any positive id.
        val newItemId = orderContent.id.takeIf { it != 0 } ?: orderContent.guid?.hashCode() ?: 0
        var newItemPosition = 0

        // Requires the archived order's content list to be non-null; a null list throws here.
        archivedOrder.content!!.forEachIndexed { index, existingContent ->
            val existingItemId = existingContent.id.takeIf { it != 0 } ?: existingContent.guid?.hashCode() ?: 0
            // The result is one past the last existing item with a smaller id, which is the sorted
            // insertion point when contents are ascending. For example, existing ids [2, 5, 9] and
            // new id 6 give position 2.
            if (newItemId > existingItemId) {
                newItemPosition = index + 1
            }
        }
        
        return ContentSearchResult(found = false, position = newItemPosition)
    }

    /**
     * Creates a new archived order from the given active order and content
     */
    private fun createNewArchivedOrder(order: MobileKitchenOrder, orderContent: MobileKitchenOrderContent) {
        // The clone's content is cleared so the archived copy holds only the single content passed
        // in, not the whole active order.
        val clonedOrder = order.clone()
        clonedOrder.content?.clear()
        clonedOrder.status = 1
        clonedOrder.setProductionStep(3)
        clonedOrder.kdProductionStageId = 3
        // An existing positive finish time is kept; only an unset or non-positive one is stamped
        // with the current time.
        if (clonedOrder.timeFinished <= 0) {
            clonedOrder.timeFinished = System.currentTimeMillis()
        }
        clonedOrder.content!!.add(orderContent.clone())
        // Newest archived orders go first, so the adapter is told of an insertion at index 0 to
        // match.
        archivedOrders!!.add(0, clonedOrder)
        
        notifyAdapterItemInserted(0)
    }

    /**
     * Safely notifies adapter that an item has changed
     */
    private fun notifyAdapterItemChanged(position: Int) {
        // Does nothing when no adapter has been set yet.
        adapter2?.notifyItemChanged(position)
    }

    /**
     * Safely notifies adapter that an item was inserted
     */
    private fun notifyAdapterItemInserted(position: Int) {
        adapter2?.notifyItemInserted(position)
    }

    /**
     * Resolves a string resource, falling back to built-in defaults when the fragment
     * is not attached.
     *
     * @param resId String resource ID
     * @param formatArgs Optional format arguments
     * @return Resolved string or fallback
     * @throws IllegalStateException if string resource is missing and no fallback exists
     */
    protected open fun resolveString(resId: Int, vararg formatArgs: Any): String {
        // When not attached, only ids listed in defaultStringMap can be resolved; any other id
        // reaches the throw below.
        return if (isAdded) {
            getString(resId, *formatArgs)
        } else {
            // Fall back to built-in strings when the fragment is not attached
            val fallback = defaultStringMap[resId]
                ?: throw IllegalStateException(requireContext().getString(R.string.error_no_fallback_string, resId))

            // Formatting is applied only when arguments are given, so a fallback containing a
            // literal % is returned unchanged when called without arguments.
            if (formatArgs.isNotEmpty()) {
                String.format(Locale.getDefault(), fallback, *formatArgs)
            } else {
                fallback
            }
        }
    }

    /**
     * Applies active filter criteria to a list of orders
     * @param orders List of orders to filter
     * @return Filtered list of orders matching criteria, or original list if no filters active
     */
    protected fun applyFilterToOrders(orders: List<MobileKitchenOrder>): List<MobileKitchenOrder> {
        val criteria = currentFilterCriteria
        // Returns the same list instance, not a copy, when no filter is active.
        return if (criteria == null || !criteria.hasActiveFilters()) {
            orders
        } else {
            orders.filter { order -> matchesAllFilters(order, criteria) }
        }
    }

    /**
     * Validates all active filters against current orders and removes any filters
     * that no longer have matching orders.
     *
     * Search filters are validated at the system level - if no orders match the query
     * across all zones/tables/orders/articles, the search is cleared entirely.
     */
    protected fun validateAndCleanFilters() {
        val criteria = currentFilterCriteria ?: return
        if (!criteria.hasActiveFilters()) return

        // A null order list leaves the filters untouched, while an empty list clears them all.
        val activeOrders = receivedOrders ?: return
        if (activeOrders.isEmpty()) {
            // No orders at all - clear everything
            clearAllFilters()
            return
        }

        // Extract available filter options from current orders
        val availableData = extractAvailableFilterData(activeOrders)

        // Build cleaned criteria preserving valid filters
        val cleanedCriteria = buildCleanedCriteria(criteria, availableData, activeOrders)

        // Update state only if criteria changed
        if (cleanedCriteria != criteria) {
            updateFilterCriteria(cleanedCriteria)
        }
    }

    /**
     * Clears all active filters and notifies the activity
     */
    private fun clearAllFilters() {
        currentFilterCriteria = null
        act.setCurrentFilterCriteria(null)
    }

    /**
     * Extracts all available filter options from the given orders
     */
    private fun extractAvailableFilterData(orders: List<MobileKitchenOrder>): AvailableFilterData {
        val availableZones = mutableSetOf<String>()
        val availableTables = mutableSetOf<String>()
        val availableOrderNumbers = mutableSetOf<String>()
        val availableArticles = mutableSetOf<String>()

        orders.forEach { order ->
            availableZones.add(getZoneForTable(order.tableNumber))
            availableTables.add(getTableName(order))
            availableOrderNumbers.add(order.orderId.toString())

            order.content?.forEach { content ->
                val article = content.itemShortName?.takeIf { it.isNotBlank() }
                    ?: content.itemDescription ?: ""
                if (article.isNotBlank()) {
                    availableArticles.add(article)
                }
            }
        }

        return AvailableFilterData(availableZones, availableTables, availableOrderNumbers, availableArticles)
    }

    /**
     * Cleans all filter criteria based on available filter data
     */
    private fun buildCleanedCriteria(
        criteria: KdsFilterCriteria,
        availableData: AvailableFilterData,
        orders: List<MobileKitchenOrder>
    ): KdsFilterCriteria {
        // Clean each filter type
        val cleanedZones = criteria.zones.filter { zone ->
            availableData.zones.any { it.equals(zone, ignoreCase = true) }
        }.toSet()

        val cleanedTables = criteria.tables.filter { table ->
            availableData.tables.any { it.equals(table, ignoreCase = true) }
        }.toSet()

        // Order numbers must match exactly as strings.
        val cleanedOrderNumbers = criteria.orderNumbers.filter { orderNumber ->
            orderNumber in availableData.orderNumbers
        }.toSet()

        // Articles are kept on a substring match; for example, "burg" survives while
        // "Cheeseburger" is on any order.
        val cleanedArticles = criteria.articles.filter { article ->
            availableData.articles.any { it.contains(article, ignoreCase = true) }
        }.toSet()

        // Search query requires special system-level validation
        val cleanedSearchQuery = validateSearchQuery(criteria.searchQuery, orders)

        return KdsFilterCriteria(
            zones = cleanedZones,
            articles = cleanedArticles,
            tables = cleanedTables,
            orderNumbers = cleanedOrderNumbers,
            searchQuery = cleanedSearchQuery
        )
    }

    /**
     * Validates search query at the system level.
     * Search is cleared only if NO orders match the query across any zone/table/order/article.
     */
    private fun validateSearchQuery(searchQuery: String, orders: List<MobileKitchenOrder>): String {
        // A blank query needs no check and is passed through as is.
        if (searchQuery.isBlank()) return searchQuery

        // Locale.ROOT keeps lowercasing independent of the device language, so letters such as "I"
        // do not map to locale-specific forms.
        val lowercaseQuery = searchQuery.lowercase(Locale.ROOT)

        // Search across ALL dimensions - if any order matches, preserve the search
        val anyOrderMatches = orders.any { order ->
            val zone = getZoneForTable(order.tableNumber).lowercase(Locale.ROOT)
            val table = getTableName(order).lowercase(Locale.ROOT)
            val orderNum = order.orderId.toString()

            val matchesZoneTableOrder = zone.contains(lowercaseQuery) ||
                    table.contains(lowercaseQuery) ||
                    orderNum.contains(lowercaseQuery)

            if (matchesZoneTableOrder) {
                true
            } else {
                // An order with null content cannot match on articles.
                order.content?.any { content ->
                    val article = (content.itemShortName?.takeIf { it.isNotBlank() }
                        ?: content.itemDescription ?: "").lowercase(Locale.ROOT)
                    article.contains(lowercaseQuery)
                } ?: false
            }
        }

        // Keep search query only if at least one order matches across all dimensions
        return if (anyOrderMatches) searchQuery else ""
    }

    /**
     * Updates the current filter criteria and notifies the activity
     */
    private fun updateFilterCriteria(cleanedCriteria: KdsFilterCriteria) {
        // Criteria with no active filters are stored as null, so applyFilterToOrders takes its
        // fast path.
        currentFilterCriteria = if (cleanedCriteria.hasActiveFilters()) cleanedCriteria else null
        act.setCurrentFilterCriteria(currentFilterCriteria)
    }

    /**
     * Checks if an order matches all filters (AND logic)
     */
    private fun matchesAllFilters(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        // Different filter kinds combine with AND. Within one kind, any listed value is enough.
        return matchesZoneFilter(order, criteria) &&
               matchesArticleFilter(order, criteria) &&
               matchesTableFilter(order, criteria) &&
               matchesOrderNumberFilter(order, criteria) &&
               matchesSearchQueryFilter(order, criteria)
    }

    private fun matchesZoneFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        // An empty zone set means no zone restriction. The same holds for the other set filters
        // below.
        return criteria.zones.isEmpty() || criteria.zones.contains(getZoneForTable(order.tableNumber))
    }

    private fun matchesArticleFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        return criteria.articles.isEmpty() ||
            order.content?.any { content ->
                val articleName = content.itemShortName?.takeIf { it.isNotBlank() }
                    ?: content.itemDescription ?: ""
                criteria.articles.any { articleName.contains(it, ignoreCase = true) }
            } ?: false
    }

    private fun matchesTableFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        return criteria.tables.isEmpty() || criteria.tables.contains(getTableName(order))
    }

    private fun matchesOrderNumberFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        return criteria.orderNumbers.isEmpty() || criteria.orderNumbers.contains(order.orderId.toString())
    }

    private fun matchesSearchQueryFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        if (criteria.searchQuery.isBlank()) return true

        val query = criteria.searchQuery.lowercase(Locale.ROOT)
        val zone = getZoneForTable(order.tableNumber).lowercase(Locale.ROOT)
        val table = getTableName(order).lowercase(Locale.ROOT)
        val orderNum = order.orderId.toString()

        // Check zone, table, order ID
        if (zone.contains(query) || table.contains(query) || orderNum.contains(query)) {
            return true
        }

        // Check item names
        return order.content?.any { content ->
            val itemName = content.itemShortName?.takeIf { it.isNotBlank() }
                ?: content.itemDescription ?: ""
            itemName.lowercase(Locale.ROOT).contains(query)
        } ?: false
    }

    private fun getZoneForTable(tableNumber: Int): String {
        // The board zone resolver is used whenever a context is available. The fixed ranges below
        // apply only when the fragment has no context.
        val ctx = context?.applicationContext
        if (ctx != null) {
            return BoardZoneResolver.zoneDisplayNameForTable(ctx, tableNumber)
        }
        // Ranges are inclusive. Table 0 and negative numbers fall through to the takeaway zone,
        // and 61 up to Int.MAX_VALUE is VIP.
        return when (tableNumber) {
            in 1..20 -> resolveString(R.string.zone_main_room)
            in 21..40 -> resolveString(R.string.zone_terrace)
            in 41..60 -> resolveString(R.string.zone_private_room)
            in 61..Int.MAX_VALUE -> resolveString(R.string.zone_vip)
            else -> resolveString(R.string.zone_takeaway)
        }
    }
}
