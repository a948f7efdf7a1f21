package pt.xd.kitchendisplay.presentation.viewmodel

/**
 * Preferências da interface de utilizador
 * Guarda as configurações do utilizador (layout, visibilidade, ordenação, etc.)
 */
data class InterfacePreferences(
    val orderByPreparationTime: Boolean = false,  // Ordenar por tempo de preparação
    val prepareProductsByTime: Boolean = false,   // Preparar produtos por ordem de tempo de preparação
    val forceOrderByTime: Boolean = true,         // Forçar ordenação por tempo
    val orderSortAscending: Boolean = true,       // Direção de ordenação (true=Ascending, false=Descending)
    val showTimer: Boolean = true,
    val showIdentification: Boolean = true,
    val identificationMode: String = "all",        // Modo de exibição da identificação: "all", "none"
    val showExtenderType: Boolean = true,
    val showCustomerName: Boolean = true,
    val showExtraInfo: Boolean = true,
    val showOrderNumber: Boolean = true,
    val orderNumberDisplayMode: String = "number_only", // Modo de exibição do número externo: "number_only" (só número)
    val showEmployee: Boolean = true,              // Show employee/waiter name
    val simplifyGrouped: Boolean = true,          // Simplificar produtos agrupados
    val showShortDescription: Boolean = false,          // Mostrar abreviatura (shortDescription) em vez da designação completa dos artigos
    val shouldGroup: Boolean = false,              // Agrupar produtos semelhantes automaticamente
    val showTableInGrouped: Boolean = true,        // Mostrar mesas na secção de produtos agrupados
    val voidPriority: Boolean = false,              // Modo de prioridade para vendas anuladas (Void)
    val swapTimeTable: Boolean = false,           // Trocar Time (tempo decorrido) com Table (identificação) nas zonas
    val theme: String = "1",                       // Tema cromático
    val showArticles: Boolean = true,              // Mostrar lista de artigos (linhas individuais da encomenda)
    val showDeliveryTime: Boolean = true,         // Mostrar hora de entrega
    val showDeliveryDate: Boolean = false,        // Mostrar dia de entrega ao lado da hora
    val orderByDeliveryTime: Boolean = false,     // Ordenar cards por hora de entrega
    val standardViewStepBehavior: Boolean = false,
    val groupOrdersByTable: Boolean = false,       // Agrupar propostas da mesma mesa num único card
    val strikethroughOnComplete: Boolean = false,  // Tachar artigos ao completar tarefa
    val timerDisplayMode: String = "elapsed",      // "none" (não mostrar), "elapsed" (tempo decorrido)
    val showTopBarClock: Boolean = false,          // Mostrar relógio na barra superior
) {
    /**
     * Returns true when ALL optional UI elements are hidden,
     * leaving only the minimum required for the system to operate.
     */
    val isMinimalMode: Boolean
        get() = !showArticles &&
                timerDisplayMode == "none" &&
                identificationMode == "none" &&
                !showEmployee &&
                !showCustomerName &&
                !showExtenderType &&
                !showExtraInfo &&
                !showDeliveryTime
}
