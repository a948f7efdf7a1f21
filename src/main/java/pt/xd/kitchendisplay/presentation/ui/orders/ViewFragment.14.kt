package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import pt.xd.kitchendisplay.domain.order.OrderContentHierarchy
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

        private var receivedOrders: ArrayList<MobileKitchenOrder>? = null

        /**
         * Aplica quantidade negativa do item VOID a outros pedidos com o mesmo produto.
         * Procura por outros pedidos (ignora o pedido VOID original) que tenham o mesmo itemKeyId.
         * Para cada pedido encontrado, decrementa a quantidade até anular todo o valor negativo.
         */
        protected open fun applyNegativeQuantityToMatchingOrders(voidOrder: MobileKitchenOrder, negativeContent: MobileKitchenOrderContent) {
            var remainingQty = Math.abs(negativeContent.quantity)
            // A negative line without an itemKeyId changes nothing.
            val targetItemKeyId = negativeContent.itemKeyId ?: return

            // The loop walks a filtered copy, so removing an order from receivedOrders below does
            // not disturb it. The VOID order itself and orders with status 2 are never reduced.
            receivedOrders?.filter { it.orderId != voidOrder.orderId && it.status != 2 }?.forEach { order ->
                if (remainingQty <= 0) return

                // Only the first positive line with this key in each order is reduced, and any
                // leftover moves on to the next order. Example: a void of -5 against lines of 3
                // and 4 leaves 0 (line removed) and 2.
                val matchingContent = order.content?.find { it.itemKeyId == targetItemKeyId && it.quantity > 0 }
                if (matchingContent != null) {
                    val deduction = Math.min(remainingQty, matchingContent.quantity)
                    matchingContent.quantity -= deduction
                    remainingQty -= deduction

                    if (matchingContent.quantity <= 0) {
                        order.content?.remove(matchingContent)
                    }

                    if (order.content.isNullOrEmpty()) {
                        receivedOrders?.remove(order)
                    }
                }
            }
        }

        /**
         * Collect all descendants of an item (children, grandchildren, etc.) into the given flat list.
         */
        protected fun collectAllDescendants(order: MobileKitchenOrder, parentId: Int, result: MutableList<MobileKitchenOrderContent>) {
            val orderContent = order.content ?: return
            OrderContentHierarchy.collectDescendants(orderContent, parentId, result)
        }

        /**
         * Process completed items and handle the parent-children removal logic.
         * 
         * @param originalOrder The original order containing all items
         * @param completedItems List of completed items to process
         * @return List of items that were removed from the order
         */
        protected fun processCompletedItemsAndRemove(originalOrder: MobileKitchenOrder, completedItems: List<MobileKitchenOrderContent>): List<MobileKitchenOrderContent> {
            val itemsToRemove = mutableListOf<MobileKitchenOrderContent>()

            // Every item is matched and subtracted before anything is removed, so later lookups
            // still see the full content. An item can be listed twice if it is also a descendant
            // of another completed item, and the second remove then finds nothing.
            completedItems.forEach { completedItem ->
                val originalContent = findMatchingContent(originalOrder, completedItem)
                if (originalContent != null) {
                    // Subtract the completed quantity from the original
                    originalContent.quantity -= completedItem.quantity

                    // If the item is completely completed, remove it and its children
                    if (originalContent.quantity <= 0) {
                        itemsToRemove.add(originalContent)
                        // Collect all descendants
                        collectAllDescendants(originalOrder, originalContent.id, itemsToRemove)
                    }
                }
            }

            // Remove the items from the original order
            itemsToRemove.forEach { originalOrder.content?.remove(it) }
            return itemsToRemove
        }

        /**
         * Process selected items and collect all content (parents and children) involved.
         * 
         * @param originalOrder The original order containing all items
         * @param selectedItems List of selected items to process
         * @return The selected items followed by clones of their removed descendants
         */
        protected fun processAndCollectContentWithDescendants(originalOrder: MobileKitchenOrder, selectedItems: List<MobileKitchenOrderContent>): List<MobileKitchenOrderContent> {
            // First, remove the completed selected items from the order
            val removedDescendants = processCompletedItemsAndRemove(originalOrder, selectedItems)

            val selectedIds = selectedItems.map { it.id }.toSet()
            // Anything sharing an id with a selected item is dropped here, so selected items
            // appear once, as passed in.
            val removedDescendantClones = removedDescendants
                .filter { !selectedIds.contains(it.id) }
                .map { it.clone() }

            // Return the selected items along with their removed descendants.
            return selectedItems + removedDescendantClones
        }

        protected fun removeAllDescendantsWithArchive(order: MobileKitchenOrder, parentId: Int) {
            val orderContent = order.content ?: return
            val descendants = mutableListOf<MobileKitchenOrderContent>()
            // Descendants are gathered first so the content is not changed while the hierarchy is
            // walked.
            collectAllDescendants(order, parentId, descendants)
            descendants.forEach { descendant ->
                archive(order, descendant.clone())
                orderContent.remove(descendant)
            }
        }

        open fun onOfflineDataLoaded() {}
        open fun applyFilters() {}
        open fun updateVisibleOrders() {}

        /**
         * The base fragment handles none of these navigation actions and reports false.
         */
        open fun isKeyboardStepGestureHost(): Boolean = false

        open fun stepBackSelectedOrder(): Boolean = false

        open fun goBackSelectedOrderStep(): Boolean = false

        open fun advanceSelectedOrderStep(): Boolean = false

        open fun activateSelectedOrder(): Boolean = false

        open fun openSelectedOrder(): Boolean = false

        private data class AvailableFilterData(
            val zones: Set<String>,
            val tables: Set<String>,
            val orderNumbers: Set<String>,
            val articles: Set<String>
        )

        private class CompletedContentContext {
            val updatedContent: ArrayList<MobileKitchenOrderContent> = ArrayList()
            val addedGuids: MutableSet<String> = mutableSetOf()
            val relatedItemIds: MutableSet<Int> = mutableSetOf()

            fun addItem(contentItem: MobileKitchenOrderContent, pendingItem: MobileKitchenOrderContent, itemGuid: String): Boolean {
                // A guid already added is skipped and false is returned, leaving all three
                // collections unchanged.
                if (addedGuids.contains(itemGuid)) return false

                val cloned = contentItem.clone()
                // The copy takes the pending item's quantity, not the content item's.
                cloned.quantity = pendingItem.quantity
                updatedContent.add(cloned)
                addedGuids.add(itemGuid)
                relatedItemIds.add(pendingItem.id)
                return true
            }
        }

        private data class ContentSearchResult(
            val found: Boolean,
            val position: Int
        )

        private data class ArchivedOrderData(
            val order: MobileKitchenOrder,
            val index: Int,
            val list: ArrayList<MobileKitchenOrder>,
            val unpublishedCanonicalContent: List<MobileKitchenOrderContent>
        )
}
