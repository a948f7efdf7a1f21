/*
 * Stateless singleton action whose invoke does nothing and just returns Unit.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal object NoConnectionDialogNoOp : () -> Unit {
    override fun invoke() {}
}
