/*
 * Adapts the repository's archive accounting key lookup into a plain function value of the shape
 * KeyedQuantityPair takes.
 */
package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Reference to [OrdersRepository.archiveAccountingKeyOf] for a content line.
 */
internal class ArchiveAccountingKeyFunction(
    private val repository: OrdersRepository,
) : Function1<MobileKitchenOrderContent, String?> {
    /**
     * A null key is returned unchanged, so KeyedQuantityPair yields null for that line.
     */
    override fun invoke(content: MobileKitchenOrderContent) = repository.archiveAccountingKeyOf(content)
}
