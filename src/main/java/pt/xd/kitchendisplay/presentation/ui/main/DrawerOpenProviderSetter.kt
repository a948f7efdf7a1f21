/*
 * Function object that stores the given Boolean provider as StartActivity.isDrawerOpenProvider,
 * replacing any earlier one.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal class DrawerOpenProviderSetter(
    private val activity: StartActivity
) : (() -> Boolean) -> Unit {
    override fun invoke(provider: () -> Boolean) {
        activity.isDrawerOpenProvider = provider
    }
}
