/*
 * Pairs a matched order with whether it came from the archived list.
 */
package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * OrderCookMatcher sets updatedArchived true only for matches found among archived orders.
 */
internal data class MatchedCookOrder(
    val order: MobileKitchenOrder,
    val updatedArchived: Boolean
)
