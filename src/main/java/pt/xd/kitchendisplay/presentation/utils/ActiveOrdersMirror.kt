/*
 * Reconciles the application's active orders for one order/table route with the repository's. Rows
 * on that route are paired by step-aware key. A paired application row keeps its identity and
 * position but takes the repository's content, status, area, stage and step. Unpaired application
 * rows are removed, and unpaired repository rows are appended as copies. Rows outside the route,
 * or with status 2, are left untouched.
 */
package pt.xd.kitchendisplay.presentation.utils

import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.productionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Espelha **somente** pedidos ativos da rota (orderId/mesa) vindos do repositório na lista da aplicação.
 *
 * Chave de correspondência via [StepOrderOperations.stepAwareOrderKey].
 */
object ActiveOrdersMirror {

    fun replaceApplicationActiveFromRepository(
        applicationActive: MutableList<MobileKitchenOrder>,
        repositoryActive: List<MobileKitchenOrder>,
        orderId: Int,
        tableNumber: Int
    ) {
        // Pool of claimable application rows; claimed rows leave it, so whatever remains at the
        // end had no repository match.
        val incoming = applicationActive
            .filter { it.belongsToActiveRoute(orderId, tableNumber) }
            .mapTo(mutableListOf()) { it }

        val toInsertAtEnd = mutableListOf<MobileKitchenOrder>()

        repositoryActive
            .filter { it.belongsToActiveRoute(orderId, tableNumber) }
            .forEach { remote ->
                val key = StepOrderOperations.stepAwareOrderKey(remote)
                // Each application row can be claimed only once, so duplicate keys pair up in list
                // order.
                val matched = incoming.claimByKey(key)
                if (matched == null) {
                    toInsertAtEnd.add(remote)
                } else {
                    matched.adoptStateOf(remote)
                }
            }

        // Remove da aplicação as linhas da rota que não tiveram correspondência no repositório.
        applicationActive.removeAll { row -> incoming.any { it === row } }
        toInsertAtEnd.forEach { applicationActive.add(it.clone().apply {
            // Deep copy para não partilhar itens/ingredientes com a lista do repositório.
            content = it.content?.deepCopyContent()
        }) }
    }

    private fun MutableList<MobileKitchenOrder>.claimByKey(key: String): MobileKitchenOrder? {
        val idx = indexOfFirst { StepOrderOperations.stepAwareOrderKey(it) == key }
        return if (idx >= 0) removeAt(idx) else null
    }

    private fun MobileKitchenOrder.belongsToActiveRoute(orderId: Int, tableNumber: Int): Boolean {
        // Status 2 rows are excluded on both sides, so they are never updated, removed or
        // appended.
        return this.orderId == orderId &&
            this.tableNumber == tableNumber &&
            status != 2
    }

    private fun MobileKitchenOrder.adoptStateOf(other: MobileKitchenOrder) {
        content = other.content?.deepCopyContent()
        status = other.status
        kdProductionAreaId = other.kdProductionAreaId
        kdProductionStageId = other.kdProductionStageId
        productionStep = other.productionStep
    }
}
