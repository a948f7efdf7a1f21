/*
 * Finds the name of the cook responsible for an order by matching it against the repository's
 * received and archived order lists. The repository comes from a Hilt entry point on the
 * application context. The composable collects both lists as state and reruns the match only when
 * its keys change.
 */
package pt.xd.kitchendisplay.presentation.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import dagger.hilt.android.EntryPointAccessors
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.data.repository.OrderCookMatcher
import pt.xd.kitchendisplay.data.repository.OrderCookSelector
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Composable
fun rememberOrdersRepository(): IOrdersRepository? {
    // Inspection mode has no Hilt graph, so this returns null instead of calling the entry point.
    if (LocalInspectionMode.current) return null

    val context = LocalContext.current
    val applicationContext = context.applicationContext

    // The lookup is keyed on the application context, so it runs once instead of on every
    // recomposition.
    return remember(applicationContext) {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            OrdersRepositoryEntryPoint::class.java
        ).ordersRepository()
    }
}

fun resolveCanonicalResponsibleCookName(
    order: MobileKitchenOrder,
    received: List<MobileKitchenOrder>,
    archived: List<MobileKitchenOrder>
): String? {
    val selector = OrderCookSelector.fromDialogOrder(order)
    return OrderCookMatcher.resolveResponsibleCookNameForCard(
        selector,
        received,
        archived
    )
}

@Composable
fun rememberCanonicalResponsibleCookName(order: MobileKitchenOrder): String? {
    // A missing repository yields no name before any state is collected.
    val repository = rememberOrdersRepository() ?: return null
    val receivedOrders by repository.receivedOrders.collectAsState()
    val archivedOrders by repository.archivedOrders.collectAsState()

    // Only these order fields are keys, so a new order object with the same id, table and content
    // reuses the cached name.
    return remember(
        order.orderId,
        order.tableNumber,
        order.content,
        receivedOrders,
        archivedOrders
    ) {
        resolveCanonicalResponsibleCookName(
            order = order,
            received = receivedOrders,
            archived = archivedOrders
        )
    }
}
