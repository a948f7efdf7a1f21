/*
 * Holds the kitchen orders from the repository and derives two things for the KDS screen: the
 * filter options (zones, articles, tables, order numbers) and the filtered order list. Orders
 * arrive through the collector started in init, or through setOrders and refreshFilteredOrders.
 * Each path goes through applyCanonicalOrders, which stores the raw list, rebuilds the options
 * from printer-allowed items and recomputes filteredOrders. UI events only edit a draft of the
 * criteria and the search text in uiState. filteredOrders changes only on new orders or
 * setCurrentCriteria, and zone lookups share a lazily loaded cache of board zones.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.kitchendisplay.domain.order.PrinterWhitelistResolver
import pt.xd.kitchendisplay.presentation.ui.filters.FilterUIEvent
import pt.xd.kitchendisplay.presentation.ui.filters.FilterUIState
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterOptions
import pt.xd.kitchendisplay.presentation.utils.BoardZoneResolver
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * ViewModel para gerenciar a lógica de filtros da aplicação KDS
 */
@HiltViewModel
class FilterViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val ordersRepository: IOrdersRepository
) : ViewModel() {

    /**
     * Every change replaces the whole value through copy, so collectors always receive a new state
     * object holding options, draft criteria and the search text.
     */
    private val _uiState = MutableStateFlow(FilterUIState())
    val uiState: StateFlow<FilterUIState> = _uiState.asStateFlow()

    /**
     * Full, unfiltered list from the last applyCanonicalOrders call; filtering and option
     * generation both read from it, so loosening a filter can bring orders back.
     */
    private val _originalOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    private val _filteredOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    /**
     * When the criteria report no active filters, this holds the same list instance as
     * _originalOrders.
     */
    val filteredOrders: StateFlow<List<MobileKitchenOrder>> = _filteredOrders.asStateFlow()

    /** Devolve a lista de impressoras permitidas, usada para as opções de filtro e para
     *  filtrar os itens-linha. Substituível em testes. */
    internal var resolveAllowedPrinters: () -> List<Boolean> = { PrinterWhitelistResolver.resolve(appContext) }

    // Callbacks para comunicação com a Activity
    private var onFiltersAppliedCallback: ((KdsFilterCriteria) -> Unit)? = null
    /**
     * Both callbacks stay null until setCallbacks runs; events handled before then invoke nothing
     * because of the safe calls.
     */
    private var onFiltersClearedCallback: (() -> Unit)? = null

    /**
     * Null means the zones have not been loaded yet. Once assigned, even with an empty list after
     * a failure, the zones are never reloaded for the life of this ViewModel.
     */
    private var posZonesCache: List<MobileBoardZone>? = null

    private fun loadPosZones(): List<MobileBoardZone> {
        posZonesCache?.let { return it }
        val zones = try {
            OfflineDataProvider(appContext).getAllBoardZones()
        } catch (_: Exception) {
            emptyList()
        }
        posZonesCache = zones
        return zones
    }

    /**
     * Define a lista de pedidos e aplica os filtros atuais
     */
    fun setOrders(orders: List<MobileKitchenOrder>) {
        // force bypasses the signature check, so passing the same orders again still rebuilds the
        // options and the filtered list.
        applyCanonicalOrders(orders, force = true)
    }

    /** Reaplica os filtros aos pedidos conhecidos sem sair do ecrã dos pedidos. */
    fun refreshFilteredOrders() {
        // Reads the repository's current value once rather than waiting for its next emission.
        applyCanonicalOrders(ordersRepository.receivedOrders.value, force = true)
    }

    /**
     * Only read and written by applyCanonicalOrders, which keeps the signature of the last list it
     * applied here.
     */
    private var lastCanonicalOrdersSignature: String = ""

    init {
        // Acompanha os pedidos recebidos pelo repositório; só reaplica quando a assinatura muda.
        viewModelScope.launch {
            // Collection lasts as long as viewModelScope, and every emission is applied unforced,
            // so a repeated list with an equal signature is ignored.
            ordersRepository.receivedOrders.collect { orders ->
                applyCanonicalOrders(orders)
            }
        }
    }

    private fun applyCanonicalOrders(
        orders: List<MobileKitchenOrder>,
        force: Boolean = false
    ) {
        // Example: an order with id 12, table 5, sequence 3, status 1 and 2 items gives
        // "12_5_3_1_2", and the orders are joined with "|". Reordering the list changes the
        // signature, but editing an item's text without changing the item count does not.
        val signature = orders.joinToString(separator = "|") { order ->
            "${order.orderId}_${order.tableNumber}_${order.eventSequenceId}_${order.status}_${order.content?.size ?: 0}"
        }
        // Skipping here leaves the options and filteredOrders exactly as they were.
        if (!force && signature == lastCanonicalOrdersSignature) return
        lastCanonicalOrdersSignature = signature

        _originalOrders.value = orders
        // The options are always rebuilt in full here, without narrowing by the current search
        // text.
        val filterOptions = generateFilterOptions(orders)
        // The criteria are kept, so selections whose values no longer appear in the new options
        // stay selected.
        _uiState.value = _uiState.value.copy(options = filterOptions)
        applyCurrentFilters()
    }

    /**
     * Define os critérios de filtro atuais
     */
    fun setCurrentCriteria(criteria: KdsFilterCriteria) {
        // Replaces the whole criteria object, including its searchQuery, and refilters
        // immediately.
        _uiState.value = _uiState.value.copy(criteria = criteria)
        applyCurrentFilters()
    }

    /**
     * Define os callbacks para comunicação com a Activity
     */
    fun setCallbacks(
        onApplied: (KdsFilterCriteria) -> Unit,
        onCleared: () -> Unit
    ) {
        onFiltersAppliedCallback = onApplied
        onFiltersClearedCallback = onCleared
    }

    /**
     * Processa eventos de UI relacionados aos filtros
     */
    fun handleEvent(event: FilterUIEvent) {
        // The toggle branches only change the draft criteria. They do not call
        // applyCurrentFilters, so filteredOrders is unaffected until setCurrentCriteria runs.
        when (event) {
            is FilterUIEvent.SearchQueryChanged -> {
                // The search text is held apart from criteria.searchQuery and, here, only narrows
                // the option lists.
                _uiState.value = _uiState.value.copy(searchQuery = event.query)
                updateFilterOptions()
            }

            is FilterUIEvent.ZoneToggled -> {
                // The toggle adds the value if absent and removes it if present. For example,
                // zones {A} toggled with A gives {}, and toggled with B gives {A, B}.
                val currentZones = _uiState.value.criteria.zones.toMutableSet()
                if (currentZones.contains(event.zone)) {
                    currentZones.remove(event.zone)
                } else {
                    currentZones.add(event.zone)
                }
                _uiState.value = _uiState.value.copy(
                    criteria = _uiState.value.criteria.copy(zones = currentZones)
                )
            }

            is FilterUIEvent.ArticleToggled -> {
                val currentArticles = _uiState.value.criteria.articles.toMutableSet()
                if (currentArticles.contains(event.article)) {
                    currentArticles.remove(event.article)
                } else {
                    currentArticles.add(event.article)
                }
                _uiState.value = _uiState.value.copy(
                    criteria = _uiState.value.criteria.copy(articles = currentArticles)
                )
            }

            is FilterUIEvent.TableToggled -> {
                val currentTables = _uiState.value.criteria.tables.toMutableSet()
                if (currentTables.contains(event.table)) {
                    currentTables.remove(event.table)
                } else {
                    currentTables.add(event.table)
                }
                _uiState.value = _uiState.value.copy(
                    criteria = _uiState.value.criteria.copy(tables = currentTables)
                )
            }

            is FilterUIEvent.OrderNumberToggled -> {
                val currentOrderNumbers = _uiState.value.criteria.orderNumbers.toMutableSet()
                if (currentOrderNumbers.contains(event.orderNumber)) {
                    currentOrderNumbers.remove(event.orderNumber)
                } else {
                    currentOrderNumbers.add(event.orderNumber)
                }
                _uiState.value = _uiState.value.copy(
                    criteria = _uiState.value.criteria.copy(orderNumbers = currentOrderNumbers)
                )
            }

            // Resets the draft and the search text but does not refilter; filteredOrders keeps the
            // previous result until new criteria are set.
            FilterUIEvent.ClearAllFilters -> {
                _uiState.value = _uiState.value.copy(
                    criteria = KdsFilterCriteria(),
                    searchQuery = ""
                )
                onFiltersClearedCallback?.invoke()
            }

            FilterUIEvent.ApplyFilters -> {
                // The search text is copied into the criteria here because it is kept separately
                // while the dialog is open.
                val finalCriteria = _uiState.value.criteria.copy(
                    searchQuery = _uiState.value.searchQuery
                )
                onFiltersAppliedCallback?.invoke(finalCriteria)
            }

            FilterUIEvent.CloseDialog -> {
                // Não altera o estado dos filtros.
            }
        }
    }


    /**
     * Atualiza as opções de filtro baseadas na pesquisa atual
     */
    private fun updateFilterOptions() {
        val currentState = _uiState.value
        val orders = _originalOrders.value

        // Narrowing applies only when orders exist and the query has non-whitespace text;
        // otherwise the full options are rebuilt.
        val filterOptions = if (orders.isNotEmpty() && currentState.searchQuery.isNotBlank()) {
            filterOptionsBasedOnSearch(currentState, orders)
        } else {
            generateFilterOptions(orders)
        }

        _uiState.value = currentState.copy(options = filterOptions)
    }

    /**
     * Aplica os critérios de filtro atuais aos pedidos originais
     */
    private fun applyCurrentFilters() {
        val criteria = _uiState.value.criteria
        val orders = _originalOrders.value

        // Every dimension must pass (AND across dimensions). Within a dimension, any selected
        // value is enough.
        val filtered = if (criteria.hasActiveFilters()) {
            orders.filter { order ->
                matchesFilter(order, criteria)
            }
        } else {
            orders
        }

        _filteredOrders.value = filtered
    }

    /**
     * Verifica se um pedido corresponde aos critérios de filtro
     */
    private fun matchesFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        // Verificar zonas
        if (!matchesZoneFilter(order, criteria)) return false

        // Verificar artigos
        if (!matchesArticleFilter(order, criteria)) return false

        // Verificar mesas
        if (!matchesTableFilter(order, criteria)) return false

        // Verificar números de pedido
        if (!matchesOrderNumberFilter(order, criteria)) return false

        // Verificar pesquisa
        if (!matchesSearchQueryFilter(order, criteria)) return false

        return true
    }

    private fun matchesZoneFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        // An order whose table resolves to no zone name never matches once any zone is selected.
        if (criteria.zones.isEmpty()) return true
        val zoneKey = getZoneForTable(order.tableNumber)
        if (zoneKey.isBlank()) return false
        return criteria.zones.contains(zoneKey)
    }

    private fun matchesArticleFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        if (criteria.articles.isEmpty()) return true
        // The match is a case-insensitive substring test across all content items, not only
        // printer-allowed ones. For example, selecting "Cola" matches an item named "Coca-Cola
        // Zero". Orders with null content fail.
        return order.content?.any { item ->
            val articleName = getItemName(item)
            criteria.articles.any { selectedArticle ->
                articleName.contains(selectedArticle, ignoreCase = true)
            }
        } ?: false
    }

    private fun matchesTableFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        if (criteria.tables.isEmpty()) return true
        val tableName = getTableName(order)
        // An exact comparison with the label from getTableName, the same function that builds the
        // table options, so the labels line up.
        return criteria.tables.contains(tableName)
    }

    private fun matchesOrderNumberFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        if (criteria.orderNumbers.isEmpty()) return true
        // Order numbers are compared as the decimal string of orderId, the same form used in the
        // options.
        val orderIdStr = order.orderId.toString()
        return criteria.orderNumbers.contains(orderIdStr)
    }

    private fun matchesSearchQueryFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        if (criteria.searchQuery.isBlank()) return true
        return matchesSearchInOrder(order, criteria.searchQuery)
    }

    /**
     * Verifica se um pedido corresponde ao termo de pesquisa
     */
    private fun matchesSearchInOrder(order: MobileKitchenOrder, searchQuery: String): Boolean {
        // Matching any one of zone, table label, order id or item name is enough. The order id is
        // not lowercased because the query is compared against its plain string form.
        val query = searchQuery.lowercase(Locale.ROOT)
        val zoneName = getZoneForTable(order.tableNumber)
        val tableName = getTableName(order)
        val orderIdStr = order.orderId.toString()

        return (zoneName.isNotBlank() && zoneName.lowercase(Locale.ROOT).contains(query)) ||
               tableName.lowercase(Locale.ROOT).contains(query) ||
               orderIdStr.contains(query) ||
               matchesSearchInContent(order, query)
    }

    /**
     * Verifica se algum item do pedido corresponde ao termo de pesquisa
     */
    private fun matchesSearchInContent(order: MobileKitchenOrder, searchLower: String): Boolean {
        return order.content?.any { item ->
            getItemName(item).lowercase(Locale.ROOT).contains(searchLower)
        } ?: false
    }

    /**
     * Obtém o nome da mesa/volta/TAG para um pedido
     */
    private fun getTableName(order: MobileKitchenOrder): String {
        // Label priority: a non-zero delivery number (delivery or takeaway label), then the first
        // nomenclature description, then the second, then the table description, and finally the
        // formatted table number.
        if (order.orderNumberDelivery != 0) {
            return if (order.isDelivery == 1) {
                appContext.getString(R.string.delivery_number_format, order.orderNumberDelivery)
            } else {
                appContext.getString(R.string.takeaway_number_format, order.orderNumberDelivery)
            }
        }

        if (!order.tableFirstNomenclatureDescription.isNullOrEmpty()) {
            val labelResId = if (order.isXDDisco) R.string.card_format else R.string.table_format
            return appContext.getString(labelResId, order.tableFirstNomenclatureDescription)
        }

        if (!order.tableSecondNomenclatureDescription.isNullOrEmpty()) {
            val labelResId = if (order.isXDDisco) R.string.card_format else R.string.table_format
            return appContext.getString(labelResId, order.tableSecondNomenclatureDescription)
        }

        // The description is used only when it differs from the bare table number; otherwise the
        // formatted label below is used instead.
        val fromDesc = order.getTableDescription()
        if (fromDesc != order.tableNumber.toString()) return fromDesc

        val fallbackResId = if (order.isXDDisco) R.string.card_number_format else R.string.table_number_format
        return appContext.getString(fallbackResId, order.tableNumber)
    }

    /**
     * Gera as opções de filtro disponíveis baseadas nos pedidos originais.
     *
     * Cada order é passada por `OrderPrinterFilter.filter` para extrair os items
     * permitidos; orders sem items permitidos não entram nas opções.
     */
    private fun generateFilterOptions(orders: List<MobileKitchenOrder>): KdsFilterOptions {
        // The whitelist is resolved once per call, so each rebuild picks up the current printer
        // list returned by resolveAllowedPrinters.
        val whitelist = OrderPrinterFilter.whitelistOf(resolveAllowedPrinters())
        val zonesSet = mutableSetOf<String>()
        val articlesSet = mutableSetOf<String>()
        val tablesSet = mutableSetOf<String>()
        val orderNumbersSet = mutableSetOf<String>()

        for (order in orders) {
            // Orders with null content are skipped, and so are orders with no allowed items.
            // Neither contributes a zone, table or order number either.
            val content = order.content ?: continue
            val allowedItems = OrderPrinterFilter.filter(content, whitelist).retained
            if (allowedItems.isEmpty()) continue

            val zoneKey = getZoneForTable(order.tableNumber)
            if (zoneKey.isNotBlank()) zonesSet.add(zoneKey)
            for (item in allowedItems) {
                articlesSet.add(getItemName(item))
            }
            tablesSet.add(getTableName(order))
            orderNumbersSet.add(order.orderId.toString())
        }

        // Plain String sorting is lexicographic, so order number "10" sorts before "9".
        return KdsFilterOptions(
            zones = zonesSet.sorted(),
            articles = articlesSet.sorted(),
            tables = tablesSet.sorted(),
            orderNumbers = orderNumbersSet.sorted()
        )
    }

    /**
     * Gera opções de filtro baseadas na pesquisa atual
     */
    private fun filterOptionsBasedOnSearch(
        currentState: FilterUIState,
        orders: List<MobileKitchenOrder>
    ): KdsFilterOptions {
        // Rebuilds the full options, then keeps only entries that contain the lowercased query.
        // Order numbers are compared without lowercasing.
        val query = currentState.searchQuery.lowercase(Locale.ROOT)
        val baseOptions = generateFilterOptions(orders)

        return KdsFilterOptions(
            zones = baseOptions.zones.filter { zone ->
                zone.lowercase(Locale.ROOT).contains(query)
            },
            articles = baseOptions.articles.filter { article ->
                article.lowercase(Locale.ROOT).contains(query)
            },
            tables = baseOptions.tables.filter { table ->
                table.lowercase(Locale.ROOT).contains(query)
            },
            orderNumbers = baseOptions.orderNumbers.filter { orderNumber ->
                orderNumber.contains(query)
            }
        )
    }

    /**
     * Obtém o nome da zona para um número de mesa
     */
    private fun getZoneForTable(tableNumber: Int): String {
        // Goes through loadPosZones, so only the first lookup pays for loading the board zones.
        return BoardZoneResolver.zoneDisplayNameForTable(appContext, loadPosZones(), tableNumber)
    }

    /**
     * Obtém o nome do item (nome curto ou descrição)
     */
    private fun getItemName(content: MobileKitchenOrderContent): String {
        return try {
            // A blank short name falls through to the description. A null description falls
            // through to the unknown_item string.
            content.itemShortName?.ifBlank { null }
                ?: content.itemDescription
                ?: appContext.getString(R.string.unknown_item)
        } catch (e: Exception) {
            // Any exception is logged with its message, or with its class name when the message is
            // null, and the unknown_item text is returned instead of rethrowing.
            AppLogger.logError(
                R.string.log_failed_resolve_item_name,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
            appContext.getString(R.string.unknown_item)
        }
    }
}
