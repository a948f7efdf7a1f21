/*
 * A single shared click handler that does nothing, for chips whose taps are ignored.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal object RuleEditorScreenChipNoOp : () -> Unit {
    override fun invoke() {}
}
