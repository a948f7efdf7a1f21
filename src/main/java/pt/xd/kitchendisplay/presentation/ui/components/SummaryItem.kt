package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Item de resumo: nome curto do item e a respetiva quantidade total.
 */
data class SummaryItem(
    val itemShortName: String,
    val totalQuantity: Double,
)
