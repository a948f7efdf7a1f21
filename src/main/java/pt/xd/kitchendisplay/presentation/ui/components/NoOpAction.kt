/*
 * Shared callback that does nothing and returns Unit when invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.components

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
