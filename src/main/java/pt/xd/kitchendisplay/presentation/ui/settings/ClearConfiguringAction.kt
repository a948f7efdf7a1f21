/*
 * Function object that ends key configuration by setting the configuring action state to null, so
 * no action awaits a key.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction

internal class ClearConfiguringAction(val configuringActionState: MutableState<KeyboardAction?>) : () -> Unit {
    override fun invoke() {
        configuringActionState.value = null
    }
}
