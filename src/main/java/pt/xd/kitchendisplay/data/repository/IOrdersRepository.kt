package pt.xd.kitchendisplay.data.repository

import kotlinx.coroutines.flow.StateFlow
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Interface for the orders repository.
 * Defines the contract for managing orders.
 */
interface IOrdersRepository {

    /**
     * Flow of received orders
     */
    val receivedOrders: StateFlow<List<MobileKitchenOrder>>

    /**
     * Flow of archived orders
     */
    val archivedOrders: StateFlow<List<MobileKitchenOrder>>

    /**
     * Loads the orders
     */
    suspend fun loadOrders()

    /**
     * Adds an order to the received orders list
     */
    suspend fun addOrder(order: MobileKitchenOrder)

    /**
     * Adds a new order, optionally marking it as priority.
     */
    suspend fun addOrderWithPriority(order: MobileKitchenOrder, hasPriority: Boolean = false)

    /**
     * Removes an order by its ID from the received orders list
     */
    suspend fun removeOrder(orderId: Int)

    /**
     * Updates an order in the received or archived orders.
     * Set [restoresItems] to true when the order's items should be restored.
     */
    suspend fun updateOrder(order: MobileKitchenOrder, restoresItems: Boolean = false)

    /**
     * Sets the responsible cook ([cookId]/[cookName]) on the order matching [selector]
     * among the current orders (received + archived).
     */
    suspend fun updateResponsibleCook(
        selector: OrderCookSelector,
        cookId: Int?,
        cookName: String?
    ): CookUpdateResult

    /**
     * Moves an order from received to archived
     * @param content Optional content item of the order; null by default.
     */
    suspend fun archiveOrder(order: MobileKitchenOrder, content: MobileKitchenOrderContent? = null)

    /**
     * Reapplies allowed printers filter to received and archived orders.
     */
    suspend fun reapplyPrinterFilter(allowedPrinters: List<Boolean>)

    /**
     * Restores an archived order back to received.
     */
    suspend fun restoreOrder(order: MobileKitchenOrder)

    /**
     * Gets an order by its ID from the orders.
     */
    suspend fun findOrderById(orderId: Int): MobileKitchenOrder?

    /**
     * Finds an order by table number
     */
    suspend fun findOrderByTableNumber(tableNumber: Int): MobileKitchenOrder?

    /**
     * Removes all archived orders
     */
    suspend fun clearArchivedOrders()

    /**
     * Removes all received orders
     */
    suspend fun clearReceivedOrders()

    /**
     * Removes all orders (received and archived)
     */
    suspend fun clearAllOrders()

    /**
     * Gets the last received order
     */
    suspend fun getLastReceivedOrder(): MobileKitchenOrder?

    /**
     * Checks if an order with the given unique key exists.
     */
    fun containsOrderKey(orderKey: String): Boolean
}
