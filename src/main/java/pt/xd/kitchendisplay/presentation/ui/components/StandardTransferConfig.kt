/*
 * Bundles the item key sets, per-key item key maps and an optional confirm callback taking stage,
 * POS and order ids plus article names; every field defaults to empty or null.
 */
package pt.xd.kitchendisplay.presentation.ui.components

data class StandardTransferConfig(
    val confirmedKeys: Set<String> = emptySet(),
    val onConfirmClick: ((stageId: Int, posId: Int, orderId: Int, articleNames: List<String>) -> Unit)? = null,
    val directAnulationBadgeKeys: Set<String> = emptySet(),
    val directTransferBadgeKeys: Set<String> = emptySet(),
    val directAnulatedItemKeys: Map<String, Set<String>> = emptyMap(),
    val directTransferredItemKeys: Map<String, Set<String>> = emptyMap()
)
