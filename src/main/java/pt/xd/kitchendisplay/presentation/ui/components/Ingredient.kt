package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Quantity and unit are kept as strings.
 */
internal data class Ingredient(
    val name: String,
    val quantity: String,
    val unit: String
)
