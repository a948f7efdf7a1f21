/*
 * Function object that passes each KeyEvent to StartActivity.handleInterceptedKeyEvent and returns
 * its Boolean result.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import android.view.KeyEvent

internal class KeyboardInterceptorRef(
    private val activity: StartActivity
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) = activity.handleInterceptedKeyEvent(event)
}
