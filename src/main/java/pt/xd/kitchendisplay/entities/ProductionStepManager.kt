package pt.xd.kitchendisplay.entities

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Gerenciador centralizado de steps de produção.
 * Threadsafe para leituras/escritas, Room is not involved.
 */
object ProductionStepManager {
    // Mapa (acesso sincronizado): chave estável -> stepId
    // Chave primária: "buildUniqueKey(order)@KD_AREA_ID:KD_STAGE_ID" (usar KD_STAGE_ID quando existir)
    // Chave legada: usa order.orderId como fallback
    private val orderSteps = mutableMapOf<String, Int>()

    /**
     * The stage comes from the order first, then from stepId; 0 counts as absent for both. With no
     * stage on the order, the key depends on the stepId passed, so reads without a stepId cannot
     * rebuild it.
     */
    private fun managerKey(order: MobileKitchenOrder, stepId: Int? = null): String {
        val stageIdCandidate = (order.kdProductionStageId.takeIf { it != 0 }) ?: stepId?.takeIf { it != 0 }
        val areaId = order.kdProductionAreaId.takeIf { it != 0 } ?: 0
        // Transfers always use the plain unique key, whatever stage is known.
        return if (stageIdCandidate != null && !order.isTransfer()) {
            // A chave por etapa inclui KD_AREA_ID + KD_STAGE_ID para não partilhar estado entre áreas.
            "${order.buildUniqueKey()}@${areaId}:${stageIdCandidate}"
        } else {
            // Para transfers (ou sem etapa) mantemos fallback pelo identificador único
            order.buildUniqueKey()
        }
    }

    /**
     * Every map access is synchronized on this object because the map itself is not thread-safe.
     */
    @Synchronized
    fun setStepForOrder(order: MobileKitchenOrder, stepId: Int) {
        val primary = managerKey(order, stepId)
        orderSteps[primary] = stepId
        // Mantém também a chave estável de transfer para fallback em leituras
        if (order.kdProductionStageId == 0) {
            orderSteps[order.buildUniqueKey()] = stepId
        }
    }

    /**
     * Obtém o step para um pedido específico.
     * Se não existir, retorna 0.
     */
    @Synchronized
    fun getStepForOrder(order: MobileKitchenOrder): Int {
        // No stepId is passed here, so only the order's own stage can form a stage key.
        val primary = managerKey(order)
        val stageSpecific = orderSteps[primary]
        if (stageSpecific != null) return stageSpecific
        // Fallback para a chave estável de transfer
        return orderSteps[order.buildUniqueKey()] ?: 0
    }

    /**
     * Remove o pedido do gerenciador.
     */
    @Synchronized
    fun removeOrder(order: MobileKitchenOrder) {
        // This removes the primary key built without a stepId, the plain unique key, any
        // stage-suffixed keys of an order without a stage, and the orderId key.
        orderSteps.remove(managerKey(order))
        orderSteps.remove(order.buildUniqueKey())
        if (order.kdProductionStageId == 0 && !order.isTransfer()) {
            val prefix = "${order.buildUniqueKey()}@${order.kdProductionAreaId}:"
            orderSteps.keys.removeAll { it.startsWith(prefix) }
        }
        orderSteps.remove(order.orderId.toString())
    }

    // ---- Compatibilidade legada: manter baseada apenas no número/ID ----
    @Synchronized
    fun setStepForOrder(orderId: Int, stepId: Int) {
        // Legacy keys are the plain orderId string, in the same map as order-based keys.
        orderSteps[orderId.toString()] = stepId
    }

    @Synchronized
    fun getStepForOrder(orderId: Int): Int {
        return orderSteps[orderId.toString()] ?: 0
    }

    @Synchronized
    fun removeOrder(orderId: Int) {
        orderSteps.remove(orderId.toString())
    }
    
    /**
     * Limpa todos os steps.
     */
    @Synchronized
    fun clear() {
        orderSteps.clear()
    }
    
    /**
     * Inicializa o step de um pedido APENAS se ainda não tiver um registado.
     * NUNCA sobrescreve steps existentes para preservar o progresso durante a produção.
     */
    @Synchronized
    fun initializeOrderIfNeeded(order: MobileKitchenOrder, steps: List<ProductionStep>) {
        // Status 1 counts as completed and starts at step 3.
        val effectivelyCompleted = order.status == 1
        val initialStep = if (effectivelyCompleted) {
            3 // STEP_COMPLETE
        } else {
            // The first step that is not 3 is used. An empty list, or one with only step 3, gives
            // 0.
            steps.firstOrNull { it.id != 3 }?.id ?: 0
        }

        val legacyKey = order.buildUniqueKey()
        // For a non-transfer order with no stage, this key embeds initialStep.
        val primaryKey = managerKey(order, initialStep)
        // Só irá inicializar se não existir nada. 
        if (!orderSteps.containsKey(primaryKey)) {
            orderSteps[primaryKey] = initialStep
        }
        // Garante também fallback por transfer quando não houver stage proveniente
        if (order.kdProductionStageId == 0 && !orderSteps.containsKey(legacyKey)) {
            orderSteps[legacyKey] = initialStep
        }
        // Inicializa o estado para o order.orderId como último recurso
        if (!orderSteps.containsKey(order.orderId.toString())) {
            orderSteps[order.orderId.toString()] = initialStep
        }
    }
}
