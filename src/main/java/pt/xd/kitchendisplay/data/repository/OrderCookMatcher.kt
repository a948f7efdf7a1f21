package pt.xd.kitchendisplay.data.repository

import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.hasSameItemsAs
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.ProductionAreaEmployee

/**
 * Resolves which order a cook selection refers to
 * (by uniqueKey, orderId+tableNumber+content, etc.) and assigns or reads the
 * responsible cook.
 */
internal object OrderCookMatcher {

    fun findMatchingOrder(
        selector: OrderCookSelector,
        receivedOrders: List<MobileKitchenOrder>,
        archivedOrders: List<MobileKitchenOrder>
    ): MatchedCookOrder? {
        val receivedCandidates = receivedOrders.filter { it.orderId == selector.orderId }
        val archivedCandidates = archivedOrders.filter { it.orderId == selector.orderId }

        // An exact unique-key match wins. Received is searched before archived, so a key found in
        // both lists resolves to the received order.
        receivedCandidates.firstOrNull { it.buildUniqueKey() == selector.uniqueKey }?.let {
            return MatchedCookOrder(it, updatedArchived = false)
        }
        archivedCandidates.firstOrNull { it.buildUniqueKey() == selector.uniqueKey }?.let {
            return MatchedCookOrder(it, updatedArchived = true)
        }

        // Fallback when no unique key matches. It uses the same table and the same items, and
        // accepts the result only when exactly one order fits, so ties give no match at this step.
        receivedCandidates.filter { candidate ->
            candidate.tableNumber == selector.tableNumber &&
                candidate.content.hasSameItemsAs(selector.contentForMatch)
        }.singleOrNull()?.let {
            return MatchedCookOrder(it, updatedArchived = false)
        }

        archivedCandidates.filter { candidate ->
            candidate.tableNumber == selector.tableNumber &&
                candidate.content.hasSameItemsAs(selector.contentForMatch)
        }.singleOrNull()?.let {
            return MatchedCookOrder(it, updatedArchived = true)
        }

        // As a last resort, orderId alone is accepted, but only when it is unambiguous within that
        // list.
        receivedCandidates.singleOrNull()?.let {
            return MatchedCookOrder(it, updatedArchived = false)
        }

        archivedCandidates.singleOrNull()?.let {
            return MatchedCookOrder(it, updatedArchived = true)
        }

        return null
    }

    /**
     * Applies [cookId] / [cookName] to each item in [order]'s content.
     * Returns `true` if any item was changed.
     */
    fun applyCookToOrder(order: MobileKitchenOrder, cookId: Int?, cookName: String?): Boolean {
        var updated = false
        // Items are changed in place. Null content leaves `updated` false.
        order.content?.forEach { item ->
            if (item.responsibleCookId != cookId || item.responsibleCookName != cookName) {
                item.responsibleCookId = cookId
                item.responsibleCookName = cookName
                updated = true
            }
        }
        return updated
    }

    /**
     * `true` if every item already has the same cook assigned (or the order has no items and no cook is given).
     */
    fun hasSameCook(order: MobileKitchenOrder, cookId: Int?, cookName: String?): Boolean {
        val items = order.content
        // With no items, this is true only when no cook is being set; an empty name counts as no
        // cook.
        if (items.isNullOrEmpty()) return cookId == null && cookName.isNullOrEmpty()
        return items.all { item ->
            item.responsibleCookId == cookId && item.responsibleCookName == cookName
        }
    }

    /**
     * Resolves the responsible cook stored on the first item of the order matched by [selector].
     */
    fun resolveResponsibleCook(
        selector: OrderCookSelector,
        receivedOrders: List<MobileKitchenOrder>,
        archivedOrders: List<MobileKitchenOrder>
    ): ProductionAreaEmployee? {
        val matched = findMatchingOrder(selector, receivedOrders, archivedOrders) ?: return null
        val item = matched.order.content?.firstOrNull() ?: return null
        val cookId = item.responsibleCookId ?: return null
        val cookName = item.responsibleCookName ?: return null
        // Both the id and the name must be set; a partly set cook reads as none.
        return ProductionAreaEmployee(cookId, cookName, 0)
    }

    fun resolveResponsibleCookFromRepository(
        order: MobileKitchenOrder,
        ordersRepository: IOrdersRepository
    ): ProductionAreaEmployee? = resolveResponsibleCook(
        selector = OrderCookSelector.fromDialogOrder(order),
        receivedOrders = ordersRepository.receivedOrders.value.toList(),
        archivedOrders = ordersRepository.archivedOrders.value.toList()
    )

    /**
     * Name of the cook stored on the order found by [selector] (name only, via the same matching as [resolveResponsibleCook]).
     */
    fun resolveResponsibleCookNameForCard(
        selector: OrderCookSelector,
        receivedOrders: List<MobileKitchenOrder>,
        archivedOrders: List<MobileKitchenOrder>
    ): String? {
        val matched = findMatchingOrder(selector, receivedOrders, archivedOrders) ?: return null
        // Unlike resolveResponsibleCook, this returns the name even when the cook id is null.
        return matched.order.content?.firstOrNull()?.responsibleCookName
    }

}
