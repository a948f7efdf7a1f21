/*
 * Function object that stores the given callback as StartActivity.closeDrawerCallback, replacing
 * any earlier one.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal class CloseDrawerCallbackSetter(
    private val activity: StartActivity
) : (() -> Unit) -> Unit {
    override fun invoke(callback: () -> Unit) {
        activity.closeDrawerCallback = callback
    }
}
