/*
 * Keeps an application-side archived list in step with the repository's archived orders for one
 * order and table pair. Status-1 entries for that pair are removed from the application list. Each
 * matching repository entry is then cloned, keeping only deep copies of its lines with
 * non-negative quantity, and the entries left with no such lines are skipped. The completion entry
 * point runs the repository's local completion before mirroring.
 */
package pt.xd.kitchendisplay.domain.utils

import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Mirrors the completed archived orders held by [OrdersRepository] into the application's
 * archived list, keeping only publishable completed lines.
 */
object ArchiveOrderingMirror {

    fun replaceApplicationArchivedFromRepository(
        applicationArchived: MutableList<MobileKitchenOrder>,
        repositoryArchived: List<MobileKitchenOrder>,
        orderId: Int,
        tableNumber: Int
    ) {
        // Clearing first makes repeated calls replace the mirrored entries rather than duplicate
        // them.
        applicationArchived.removeAll {
            it.orderId == orderId && it.tableNumber == tableNumber && it.status == 1
        }
        repositoryArchived
            .filter { it.orderId == orderId && it.tableNumber == tableNumber && it.status == 1 }
            .forEach { repoArchived ->
                val publishableLines = publishableCompletedLines(repoArchived.content)
                if (publishableLines.isEmpty()) return@forEach
                val merged = repoArchived.clone().also { it.content = ArrayList(publishableLines) }
                // Inserting at index 0 reverses the repository order: with repository entries A
                // then B, the list starts B, A.
                applicationArchived.add(0, merged)
            }
    }

    fun publishableCompletedLines(
        canonicalContent: List<MobileKitchenOrderContent>?
    ): List<MobileKitchenOrderContent> =
        canonicalContent
            .orEmpty()
            .filter(::isPublishableCompletedLine)
            .map { it.deepCopy() }

    fun unpublishedCompletedLines(
        canonicalContent: List<MobileKitchenOrderContent>?
    ): List<MobileKitchenOrderContent> =
        canonicalContent
            .orEmpty()
            .filterNot(::isPublishableCompletedLine)
            .map { it.deepCopy() }

    /**
     * Zero counts as publishable, so only negative quantities are excluded.
     */
    fun isPublishableCompletedLine(line: MobileKitchenOrderContent): Boolean = line.quantity >= 0.0

    suspend fun applyLocalCompletionThenMirrorArchived(
        repository: OrdersRepository,
        order: MobileKitchenOrder,
        applicationArchived: MutableList<MobileKitchenOrder>
    ) {
        // The mirror reads archivedOrders.value only after this call returns.
        repository.applyLocalCompletion(order)
        replaceApplicationArchivedFromRepository(
            applicationArchived,
            repository.archivedOrders.value,
            order.orderId,
            order.tableNumber
        )
    }

}
