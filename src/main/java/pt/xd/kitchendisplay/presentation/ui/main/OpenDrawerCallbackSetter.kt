/*
 * Function object that stores the given callback as StartActivity.openDrawerCallback, replacing
 * any earlier one.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal class OpenDrawerCallbackSetter(
    private val activity: StartActivity
) : (() -> Unit) -> Unit {
    override fun invoke(callback: () -> Unit) {
        activity.openDrawerCallback = callback
    }
}
