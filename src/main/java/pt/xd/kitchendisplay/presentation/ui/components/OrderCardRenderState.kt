/*
 * Bundles the colors, flags, badge set, item key sets, configuration and optional width an order
 * card is drawn from, as one immutable value.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal data class OrderCardRenderState(
    val headerColor: Color,
    val headerTextColor: Color,
    val textColor: Color,
    val isTransferPendingConfirmation: Boolean,
    val isCancellation: Boolean,
    val directModeBadges: Set<DirectModeBadge>,
    val directAnulatedItemKeys: Set<String>,
    val directTransferredItemKeys: Set<String>,
    val cardConfig: OrderCardConfiguration,
    val maxContentWidth: Dp?
)
