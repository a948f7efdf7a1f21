/*
 * Holds one item's unavailability index, expiry time and optional display name.
 */
package pt.xd.kitchendisplay.presentation.ui.components

data class ItemAvailabilityData(
    val index: Int,
    val unavailableUntil: Long,
    val displayName: String? = null
)
