/*
 * Accepts any key-handler callback and ignores it, doing nothing.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal object KeyboardConfigurationScreenIgnoreCallback : ((Int) -> Unit) -> Unit {
    override fun invoke(it: (Int) -> Unit) = Unit
}
