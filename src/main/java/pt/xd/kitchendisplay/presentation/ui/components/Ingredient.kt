package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Visible only in this file; quantity and unit are kept as strings.
 */
private data class Ingredient(
    val name: String,
    val quantity: String,
    val unit: String
)
