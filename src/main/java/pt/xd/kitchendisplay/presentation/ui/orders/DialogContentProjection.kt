/*
 * Keeps a list of order contents together with an identity-keyed map back to each content's source
 * index.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import java.util.IdentityHashMap

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

internal class DialogContentProjection(
    val contents: List<MobileKitchenOrderContent>,
    private val sourceIndexByContent: IdentityHashMap<MobileKitchenOrderContent, Int>,
) {
    /**
     * getValue throws NoSuchElementException when this exact instance has no entry, so an equal
     * but distinct object finds no index.
     */
    fun sourceIndexOf(content: MobileKitchenOrderContent): Int =
        sourceIndexByContent.getValue(content)
}
