/*
 * Captures one fixed string at construction and hands it to the type-selection callback on every
 * invocation.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class ClientModeTypeDialogFirstSelect(private val onTypeSelected: (String) -> Unit, private val value: String) :
    Function0<Unit> {
    override fun invoke() {
        onTypeSelected(value)
    }
}
