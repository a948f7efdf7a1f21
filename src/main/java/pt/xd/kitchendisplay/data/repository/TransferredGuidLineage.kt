package pt.xd.kitchendisplay.data.repository

/**
 * Tracks which transferred item keyGuids descended from the same original keyGuid.
 */
data class TransferredGuidLineage(
    val orderId: Int,
    val sourceTable: Int,
    val destTable: Int,
    val originalGuid: String,       // The original item's keyGuid at source table
    val transferredGuid: String,    // The item's keyGuid at destination table
    val transferredQuantity: Double  // How much was transferred in this operation
)
