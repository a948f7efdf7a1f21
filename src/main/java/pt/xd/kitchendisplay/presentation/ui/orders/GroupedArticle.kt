package pt.xd.kitchendisplay.presentation.ui.orders

/**
 * Represents a grouped article with aggregated quantities and metadata.
 */
data class GroupedArticle(
    val itemKeyId: String,
    val itemName: String,
    val totalQuantity: Int,
    val tables: List<String> = emptyList(),
    val orderIds: List<String> = emptyList(),
    val employees: List<String> = emptyList()
)
