/*
 * Selector that returns a KeyboardAction's key property as an untyped Any? value.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction

internal object KeyboardActionKey : (KeyboardAction) -> Any? {
    override fun invoke(it: KeyboardAction): Any? = it.key
}
