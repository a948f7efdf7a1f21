package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Bundles the parameters used by the transfer-confirmation pipeline of the row components.
 *
 * Default values mean "no transfer state".
 *
 * @property confirmedKeys         Keys of transfer proposals already confirmed.
 * @property onConfirmClick        Confirmation callback, invoked with three integer scope
 *   values and the list of accumulated keys.
 * @property directAnulationBadgeKeys Card keys displayed with a direct-anulation badge.
 * @property directTransferBadgeKeys  Card keys displayed with a direct-transfer badge.
 * @property directAnulatedItemKeys   Directly anulated item keys, grouped by card key.
 * @property directTransferredItemKeys Directly transferred item keys, grouped by card key.
 */
data class RowTransferConfig(
    val confirmedKeys: Set<String> = emptySet(),
    val onConfirmClick: ((Int, Int, Int, List<String>) -> Unit)? = null,
    val directAnulationBadgeKeys: Set<String> = emptySet(),
    val directTransferBadgeKeys: Set<String> = emptySet(),
    val directAnulatedItemKeys: Map<String, Set<String>> = emptyMap(),
    val directTransferredItemKeys: Map<String, Set<String>> = emptyMap(),
)
