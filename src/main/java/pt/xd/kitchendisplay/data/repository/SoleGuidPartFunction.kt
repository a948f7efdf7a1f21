/*
 * Wraps the repository's soleGuidPartOf lookup as a function value of the key shape
 * KeyedQuantityPair takes.
 */
package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Reference to [OrdersRepository.soleGuidPartOf] for a content line.
 */
internal class SoleGuidPartFunction(
    private val repository: OrdersRepository,
) : Function1<MobileKitchenOrderContent, String?> {
    /**
     * A null result passes back as is, and KeyedQuantityPair then yields null.
     */
    override fun invoke(content: MobileKitchenOrderContent) = repository.soleGuidPartOf(content)
}
