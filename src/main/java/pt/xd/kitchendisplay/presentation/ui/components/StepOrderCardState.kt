/*
 * Groups a step order card's flags, timestamp, badge and item-key sets, and optional confirm
 * callbacks into one value.
 */
package pt.xd.kitchendisplay.presentation.ui.components

/**
 * currentTime is read from the clock at construction; copy() keeps the old value unless a new one
 * is passed.
 */
data class StepOrderCardState(
    val isTransferConfirmed: Boolean = true,
    val onConfirmTransferClick: (() -> Unit)? = null,
    val onConfirmCancellationClick: (() -> Unit)? = null,
    val currentTime: Long = System.currentTimeMillis(),
    val isSelected: Boolean = false,
    val isClientMode: Boolean = false,
    val directModeBadges: Set<DirectModeBadge> = emptySet(),
    val directAnulatedItemKeys: Set<String> = emptySet(),
    val directTransferredItemKeys: Set<String> = emptySet()
)
