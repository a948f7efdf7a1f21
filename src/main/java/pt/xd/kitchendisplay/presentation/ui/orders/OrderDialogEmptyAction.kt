/*
 * A single shared no-argument handler whose invocation has no effect.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

/**
 * No-op action.
 */
internal object OrderDialogEmptyAction : () -> Unit {
    override fun invoke() {}
}
