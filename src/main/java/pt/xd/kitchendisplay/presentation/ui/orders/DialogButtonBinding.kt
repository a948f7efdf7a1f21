/*
 * Pairs a button's enabled flag with the action it runs when activated.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

data class DialogButtonBinding(
    val enabled: Boolean,
    val action: () -> Unit,
)
