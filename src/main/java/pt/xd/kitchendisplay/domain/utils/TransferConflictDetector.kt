package pt.xd.kitchendisplay.domain.utils

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.buildTransferConfirmationKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Detector de conflitos de transferência, duplicação e already-exists para Kitchen Display.
 * Evita processamento múltiplo de transferências.
 * 
 * Lógica:
 * - PERMITIR: Múltiplas transferências com conteúdo DIFERENTE para a mesma mesa
 * - BLOQUEAR: Transferências DUPLICADAS (mesmo conteúdo)
 * 
 * Usa acesso direto à lista de pedidos para verificação.
 */
@Singleton
class TransferConflictDetector @Inject constructor(){
    
    companion object {
        private const val MAX_CACHE_SIZE = 1000
        private const val MAX_TRANSFERRED_GUIDS = 5000
    }
    
    // Thread safety
    private val lock = Any()
    
    // Cache de transferências processadas (para detectar duplicadas exatas)
    // Key format: "orderId_sourceTable_destTable"
    private val processedTransfers = mutableSetOf<String>()
    
    // Cache de rotas de transferência pendentes (para detectar cruzamentos)
    private val pendingRoutes = mutableMapOf<String, TransferRoute>()
    
    // Cache de GUIDs (e identificadores alternativos) dos itens já transferidos (global)
    private val transferredItemGuids = mutableSetOf<String>()
    private val transferredItemIdentifiers = mutableSetOf<String>()
    
    // Guardar GUIDs transferidos por transferKey para permitir clears parciais
    private val guidsByTransferKey = mutableMapOf<String, MutableSet<String>>()
    private val identifiersByTransferKey = mutableMapOf<String, MutableSet<String>>()
    
    // Índice para pesquisas O(1) de already exists
    private val orderIndex = mutableMapOf<String, Boolean>()
    
    sealed class ConflictResult {
        /** Sem conflito - pode prosseguir com a transferência */
        object NoConflict : ConflictResult()
        
        /** Transferência duplicada exata (mesmo conteúdo) - BLOQUEADA */
        data class Duplicate(val transferKey: String) : ConflictResult()
        
        /** Pedido já existe na mesa destino - BLOQUEADA */
        data class AlreadyExists(
            val orderId: Int,
            val tableNumber: Int
        ) : ConflictResult()
        
        /** Conflito de rota cruzada (A→B vs B→A) - BLOQUEADA temporariamente */
        data class RouteConflict(
            val pendingOrderId: Int,
            val conflictingRoute: String
        ) : ConflictResult()
        
        /** Itens já foram transferidos (GUIDs duplicados) - BLOQUEADA */
        data class ItemsAlreadyTransferred(
            val itemGuids: List<String>
        ) : ConflictResult()
        
        /** Nova transferência na mesma rota mas com conteúdo diferente - PERMITIDA */
        data class NewTransferOnSameRoute(
            val transferKey: String,
            val existingTransfers: List<MobileKitchenOrder>
        ) : ConflictResult()
    }
    
    private data class TransferRoute(
        val orderId: Int,
        val sourceTable: Int,
        val destTable: Int,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    /**
     * Constrói um índice de pedidos existentes para verificações rápidas.
     */
    fun buildOrderIndex(orders: List<MobileKitchenOrder>) {
        /**
         * Every public method takes this one lock; the private helpers rely on running inside it.
         */
        synchronized(lock) {
            // The index is rebuilt from scratch on each call, so it reflects only the latest list
            // passed in.
            orderIndex.clear()
            orders.forEach { order ->
                val key = "${order.orderId}_${order.tableNumber}_${order.status}_${order.sourceTable}"
                orderIndex[key] = true
            }
        }
    }
    
    /**
     * Verifica se existe conflito antes de processar uma transferência.
     * Retorna NoConflict se a transferência pode prosseguir.
     * 
     * IMPORTANTE: Permite múltiplas transferências com conteúdo DIFERENTE para a mesma mesa.
     * Bloqueia apenas transferências duplicadas (mesmo conteúdo).
     */
    fun checkForConflicts(
        transferOrder: MobileKitchenOrder,
        existingOrders: List<MobileKitchenOrder>
    ): ConflictResult = synchronized(lock) {
        
        // Apenas pedidos de transferência (status 2) são verificados
        if (transferOrder.status != 2) {
            // Only status 2 is treated as a transfer; any other status skips every check below and
            // always passes.
            return@synchronized ConflictResult.NoConflict
        }
        
        val orderId = transferOrder.orderId
        val sourceTable = transferOrder.sourceTable
        val destTable = transferOrder.tableNumber
        
        // Chave única para esta transferência
        val transferKey = buildTransferKey(orderId, sourceTable, destTable)
        
        // 1. Verificar se existem transferências existentes na mesma rota
        val existingTransfersOnRoute = existingOrders.filter { existingOrder ->
            existingOrder.orderId == orderId &&
            existingOrder.tableNumber == destTable &&
            existingOrder.sourceTable == sourceTable &&
            existingOrder.status == 2
        }
        
        // Same-route orders in the live list take precedence: once one exists, the result is
        // Duplicate or NewTransferOnSameRoute, and the cache, route, already-exists and GUID
        // checks are never reached.
        if (existingTransfersOnRoute.isNotEmpty()) {
            // Verificar se alguma das transferências existentes tem conteúdo idêntico
            val duplicateFound = existingTransfersOnRoute.any { existing ->
                val comparison = compareTransferContent(existing, transferOrder)
                // One identical match is enough; the incoming order may differ from the other
                // same-route orders.
                comparison == ContentComparisonResult.IDENTICAL
            }
            
            if (duplicateFound) {
                AppLogger.logInfo(R.string.log_transfer_duplicate_detected, orderId, sourceTable, destTable)
                return@synchronized ConflictResult.Duplicate(transferKey)
            }
            
            // Se não há duplicada mas há outras transferências na mesma rota, PERMITIR
            // (são transferências legítimas com conteúdo diferente)
            return@synchronized ConflictResult.NewTransferOnSameRoute(
                transferKey,
                existingTransfersOnRoute
            )
        }
        
        // 2. Verificar transferência duplicada no cache (transferência com mesmos itens)
        if (processedTransfers.contains(transferKey)) {
            val incomingGuids = transferOrder.content.extractGuids()
            // A cached key with no GUIDs to compare is treated as a duplicate outright.
            if (incomingGuids.isEmpty()) {
                AppLogger.logInfo(R.string.log_transfer_duplicate_detected, orderId, sourceTable, destTable)
                return@synchronized ConflictResult.Duplicate(transferKey)
            }
            
            val alreadyTransferred = findDuplicateTransferredItems(transferOrder.content)
            if (alreadyTransferred.isNotEmpty()) {
                // Full overlap reports the items; partial overlap still blocks, as Duplicate.
                // Example: 3 incoming GUIDs with 3 known gives ItemsAlreadyTransferred, but 1 of 3
                // known gives Duplicate. With no overlap the order falls through to step 3.
                return@synchronized if (alreadyTransferred.size == incomingGuids.size) {
                    ConflictResult.ItemsAlreadyTransferred(alreadyTransferred)
                } else {
                    ConflictResult.Duplicate(transferKey)
                }
            }
        }
        
        // 3. Verificar conflito de rota (transferência A→B vs B→A ao mesmo tempo)
        val reverseKey = "${destTable}_${sourceTable}"
        // pendingRoutes is keyed per order and route, so this scans for the opposite
        // direction on any order. A pending 4→7 blocks a 7→4 whatever its orderId.
        val pendingReverse = pendingRoutes.values.find { it.sourceTable == destTable && it.destTable == sourceTable }
        if (pendingReverse != null) {
            AppLogger.logInfo(R.string.log_transfer_conflict_detected, orderId)
            return@synchronized ConflictResult.RouteConflict(
                pendingReverse.orderId,
                "$destTable → $sourceTable"
            )
        }
        
        // 4. Verificar se pedido já existe na mesa destino (already exists)
        val alreadyExistsKey = "${orderId}_${destTable}_0_0"
        val alreadyExistsAsTransfer = "${orderId}_${destTable}_1_0"
        // These keys must follow the buildOrderIndex format orderId_table_status_sourceTable. They
        // only hit entries with status 0 or 1 and sourceTable 0; the list scan below covers every
        // other non-transfer status.
        if (orderIndex.containsKey(alreadyExistsKey) || orderIndex.containsKey(alreadyExistsAsTransfer)) {
            return@synchronized ConflictResult.AlreadyExists(orderId, destTable)
        }
        
        // Fallback: verificar na lista completa
        val alreadyExistsInDestination = existingOrders.any { order ->
            order.orderId == orderId &&
            order.tableNumber == destTable &&
            order.status != 2
        }
        
        if (alreadyExistsInDestination) {
            return@synchronized ConflictResult.AlreadyExists(orderId, destTable)
        }
        
        // 5. Verificar itens duplicados por GUID/identificadores alternativos
        val guids = transferOrder.content.extractGuids()
        val identifiers = extractTransferIdentifiers(transferOrder.content)
        if (guids.isNotEmpty()) {
            if (guids.all { transferredItemGuids.contains(it) }) {
                return@synchronized ConflictResult.ItemsAlreadyTransferred(guids.toList())
            }
            // Nem todos os GUIDs foram transferidos: verificar os restantes identificadores (exceto
            // GUIDs e chaves de produto, que novos itens dos mesmos produtos repetem)
            val otherIdentifiers = identifiers.filter { !it.startsWith("G:") && !it.startsWith("K") }
            // Every alternative identifier must be known; an empty set never blocks.
            if (otherIdentifiers.isNotEmpty() && otherIdentifiers.all { transferredItemIdentifiers.contains(it) }) {
                return@synchronized ConflictResult.ItemsAlreadyTransferred(otherIdentifiers)
            }
        } else if (identifiers.isNotEmpty() && identifiers.all { transferredItemIdentifiers.contains(it) }) {
            return@synchronized ConflictResult.ItemsAlreadyTransferred(identifiers.toList())
        }
        
        ConflictResult.NoConflict
    }
    
    private enum class ContentComparisonResult {
        IDENTICAL,
        DIFFERENT_ITEMS
    }
    
    /**
     * Compara o conteúdo de duas transferências para verificar se são idênticas.
     */
    private fun compareTransferContent(
        existingTransfer: MobileKitchenOrder,
        incomingTransfer: MobileKitchenOrder
    ): ContentComparisonResult {
        val existingContent = existingTransfer.content
        val incomingContent = incomingTransfer.content
        
        // Two null contents count as identical, while null versus a list (even an empty one)
        // counts as different.
        if (existingContent == null && incomingContent == null) {
            return ContentComparisonResult.IDENTICAL
        }
        if (existingContent == null || incomingContent == null) {
            return ContentComparisonResult.DIFFERENT_ITEMS
        }
        // Equal sizes matter because matching only runs from incoming to existing. Without it, an
        // incoming subset would pass as identical.
        if (existingContent.size != incomingContent.size) {
            return ContentComparisonResult.DIFFERENT_ITEMS
        }
        
        if (existingContent.isEmpty() && incomingContent.isEmpty()) {
            return ContentComparisonResult.IDENTICAL
        }
        
        // Each incoming item needs a GUID match with the same quantity. Other fields are not
        // compared, and two incoming items may match the same existing item.
        for (incomingItem in incomingContent) {
            val matchingItem = findMatchingItem(existingContent, incomingItem)
            
            if (matchingItem == null) {
                return ContentComparisonResult.DIFFERENT_ITEMS
            }
            
            if (matchingItem.quantity != incomingItem.quantity) {
                return ContentComparisonResult.DIFFERENT_ITEMS
            }
        }
        
        return ContentComparisonResult.IDENTICAL
    }
    
    private fun findMatchingItem(
        existingContent: List<MobileKitchenOrderContent>,
        incomingItem: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        // Items without a GUID never match, so content lacking GUIDs is never identical unless
        // both sides are empty.
        if (!incomingItem.guid.isNullOrEmpty()) {
            return existingContent.find { it.guid == incomingItem.guid }
        }

        return null
    }
    
    private fun findDuplicateTransferredItems(content: ArrayList<MobileKitchenOrderContent>?): List<String> {
        if (content.isNullOrEmpty()) return emptyList()

        // GUIDs take priority; alternative identifiers are used only when no item has a GUID.
        val guids = content.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }
        if (guids.isNotEmpty()) {
            return guids.filter { transferredItemGuids.contains(it) }
        }

        val identifiers = extractTransferIdentifiers(content)
        if (identifiers.isEmpty()) return emptyList()

        return identifiers.filter { transferredItemIdentifiers.contains(it) }
    }
    
    /**
     * Regista uma transferência como processada.
     */
    fun registerTransfer(transferOrder: MobileKitchenOrder) {
        synchronized(lock) {
            val orderId = transferOrder.orderId
            val sourceTable = transferOrder.sourceTable
            val destTable = transferOrder.tableNumber

            val transferGuids = transferOrder.content
                .extractGuids()
                .toMutableSet()
            val transferIdentifiers = extractTransferIdentifiers(transferOrder.content).toMutableSet()

            transferredItemGuids.addAll(transferGuids)
            transferredItemIdentifiers.addAll(transferIdentifiers)

            // The confirmation key is built from this transfer's exact GUID set.
            // clearSpecificTransfer finds it again only if it is given the same set.
            val confirmationKey = buildTransferConfirmationKey(orderId, sourceTable, destTable, transferGuids)
            
            // Registar transferência
            processedTransfers.add(buildTransferKey(orderId, sourceTable, destTable))
            processedTransfers.add(confirmationKey)
            // The base key accumulates the union of GUIDs from every registration on this order
            // and route.
            guidsByTransferKey.getOrPut(buildTransferKey(orderId, sourceTable, destTable)) { mutableSetOf() }
                .addAll(transferGuids)
            identifiersByTransferKey.getOrPut(buildTransferKey(orderId, sourceTable, destTable)) { mutableSetOf() }
                .addAll(transferIdentifiers)
            
            // Guardar chaves de confirmação com os seus GUIDs específicos
            guidsByTransferKey[confirmationKey] = transferGuids
            identifiersByTransferKey[confirmationKey] = transferIdentifiers
            
            // Registar rota
            pendingRoutes[buildTransferKey(orderId, sourceTable, destTable)] = TransferRoute(orderId, sourceTable, destTable)
            
            cleanupCacheIfNeeded()
        }
    }
    
    /**
     * Remove o registro de uma transferência do cache.
     * Pode receber GUIDs específicos para remover apenas esses itens,
     * ou limpar a transferência inteira se não forem fornecidos.
     *
     * @param orderId ID do pedido
     * @param sourceTable Mesa de origem
     * @param destTable Mesa de destino
     * @param contentGuids GUIDs específicos a remover (opcional). Se null, remove a transferência inteira.
     */
    fun clearTransfer(orderId: Int, sourceTable: Int, destTable: Int, contentGuids: Set<String>? = null) {
        synchronized(lock) {
            val transferKey = buildTransferKey(orderId, sourceTable, destTable)
            val routeKey = "${sourceTable}_$destTable"
            
            // An empty set is treated like null and clears the whole route.
            if (contentGuids.isNullOrEmpty()) {
                clearEntireRoute(transferKey, routeKey)
            } else {
                clearSpecificTransfer(transferKey, routeKey, orderId, sourceTable, destTable, contentGuids)
            }
        }
    }

    private fun clearSpecificTransfer(
        baseKey: String,
        routeKey: String,
        orderId: Int,
        sourceTable: Int,
        destTable: Int,
        contentGuids: Set<String>
    ) {
        val confirmationKey = buildTransferConfirmationKey(orderId, sourceTable, destTable, contentGuids)

        // Remover chave de confirmação específica
        processedTransfers.remove(confirmationKey)
        guidsByTransferKey[confirmationKey]?.let { storedGuids ->
            transferredItemGuids.removeAll(storedGuids)
        }
        identifiersByTransferKey[confirmationKey]?.let { storedIdentifiers ->
            transferredItemIdentifiers.removeAll(storedIdentifiers)
        }
        guidsByTransferKey.remove(confirmationKey)
        identifiersByTransferKey.remove(confirmationKey)

        // Remover apenas os GUIDs especificados da chave base
        guidsByTransferKey[baseKey]?.let { baseGuids ->
            if (baseGuids.minus(contentGuids).isEmpty()) {
                transferredItemGuids.removeAll(baseGuids)
                guidsByTransferKey.remove(baseKey)
                processedTransfers.remove(baseKey)
            } else {
                baseGuids.removeAll(contentGuids)
                transferredItemGuids.removeAll(contentGuids)
            }
        }

        identifiersByTransferKey[baseKey]?.let { baseIdentifiers ->
            val identifiersFromGuids = extractTransferIdentifiersFromGuids(contentGuids)
            if (baseIdentifiers.minus(identifiersFromGuids).isEmpty()) {
                transferredItemIdentifiers.removeAll(baseIdentifiers)
                identifiersByTransferKey.remove(baseKey)
            } else {
                baseIdentifiers.removeAll(identifiersFromGuids)
                transferredItemIdentifiers.removeAll(identifiersFromGuids)
            }
        }

        // Remover a rota pendente apenas se a chave base desta transferência já não estiver registada
        if (!guidsByTransferKey.containsKey(baseKey)) {
            pendingRoutes.remove(baseKey)
        }
    }

    /**
     * Only base-key entries go; confirmation keys and their sets stay until cleanup or clearAll.
     */
    private fun clearEntireRoute(baseKey: String, routeKey: String) {
        // Limpar tudo relacionado à rota
        processedTransfers.remove(baseKey)
        pendingRoutes.remove(baseKey)
        guidsByTransferKey[baseKey]?.let { transferredItemGuids.removeAll(it) }
        guidsByTransferKey.remove(baseKey)
        identifiersByTransferKey[baseKey]?.let { transferredItemIdentifiers.removeAll(it) }
        identifiersByTransferKey.remove(baseKey)
    }
    
    /**
     * Limpa todo o cache de transferências.
     */
    fun clearAll() {
        synchronized(lock) {
            processedTransfers.clear()
            pendingRoutes.clear()
            transferredItemGuids.clear()
            transferredItemIdentifiers.clear()
            guidsByTransferKey.clear()
            identifiersByTransferKey.clear()
            orderIndex.clear()
        }
    }
    
    /**
     * Must keep the same field order as the keys matched in checkForConflicts and
     * clearSpecificTransfer.
     */
    private fun buildTransferKey(orderId: Int, sourceTable: Int, destTable: Int): String {
        return "${orderId}_${sourceTable}_${destTable}"
    }
    
    /**
     * Prefixes keep kinds apart, so the same raw text used as a GUID and as a tracking id gives
     * two distinct entries.
     */
    private fun extractTransferIdentifiers(content: ArrayList<MobileKitchenOrderContent>?): Set<String> {
        if (content.isNullOrEmpty()) return emptySet()

        val identifiers = mutableSetOf<String>()
        content.forEach { item ->
            item.guid?.takeIf { it.isNotEmpty() }?.let { identifiers.add("G:$it") }
            item.trackingId?.takeIf { it.isNotEmpty() }?.let { identifiers.add("T:$it") }
            item.linkedToGuid?.takeIf { it.isNotEmpty() }?.let { identifiers.add("L:$it") }

            val keyId = item.itemKeyId?.takeIf { it.isNotEmpty() }
            val description = item.itemDescription?.takeIf { it.isNotEmpty() }
            if (keyId != null) {
                identifiers.add("KID:$keyId")
                // parentId is interpolated as is; a null parent becomes the text "null".
                identifiers.add("KPID:$keyId|P:${item.parentId}")
                if (description != null) {
                    identifiers.add("K:$keyId|$description")
                }
            }
        }

        return identifiers
    }

    private fun extractTransferIdentifiersFromGuids(guids: Set<String>): Set<String> {
        if (guids.isEmpty()) return emptySet()
        // Mirrors the "G:" form produced by extractTransferIdentifiers, so the two sets can be
        // compared directly.
        return guids.map { "G:$it" }.toSet()
    }

    private fun cleanupCacheIfNeeded() {
        // Trims down to half the limit: with 1001 keys, 501 are removed. mutableSetOf keeps
        // insertion order, so the oldest keys go first, along with the global GUIDs and
        // identifiers stored under them. pendingRoutes is never trimmed.
        if (processedTransfers.size > MAX_CACHE_SIZE) {
            val toRemove = processedTransfers.size - (MAX_CACHE_SIZE / 2)
            val iterator = processedTransfers.iterator()
            var removed = 0
            while (iterator.hasNext() && removed < toRemove) {
                val key = iterator.next()
                iterator.remove()
                guidsByTransferKey[key]?.let { transferredItemGuids.removeAll(it) }
                identifiersByTransferKey[key]?.let { transferredItemIdentifiers.removeAll(it) }
                guidsByTransferKey.remove(key)
                identifiersByTransferKey.remove(key)
                removed++
            }
        }
        
        // Same halving for the global GUID set: 5001 entries lose 2501, oldest first. The per-key
        // sets are left as they are.
        if (transferredItemGuids.size > MAX_TRANSFERRED_GUIDS) {
            val toRemove = transferredItemGuids.size - (MAX_TRANSFERRED_GUIDS / 2)
            val iterator = transferredItemGuids.iterator()
            var removed = 0
            while (iterator.hasNext() && removed < toRemove) {
                iterator.next()
                iterator.remove()
                removed++
            }
        }
        
        if (transferredItemIdentifiers.size > MAX_TRANSFERRED_GUIDS) {
            val toRemove = transferredItemIdentifiers.size - (MAX_TRANSFERRED_GUIDS / 2)
            val iterator = transferredItemIdentifiers.iterator()
            var removed = 0
            while (iterator.hasNext() && removed < toRemove) {
                iterator.next()
                iterator.remove()
                removed++
            }
        }
    }
}
