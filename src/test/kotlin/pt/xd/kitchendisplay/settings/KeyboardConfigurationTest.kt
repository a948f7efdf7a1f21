/*
 * Checks that a key captured on the keyboard configuration screen is saved for the "Next view"
 * action and then works on the display. The test reaches that screen through the device settings
 * and their search. It captures F5 by dispatching key events to the screen's own window, saves,
 * and reads the stored key code back through KeyboardConfigManager. It then closes the child
 * screen first and the settings second, handing each result to its caller. Finally it resumes the
 * display and presses F5 there to see it leave the default view.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.waitOnMain
import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onLast
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeDefaultViewFragment
import pt.xd.kitchendisplay.presentation.ui.settings.KeyboardConfigurationActivity

/** Keyboard configuration, opened from the application settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class KeyboardConfigurationTest {
    /**
     * With no seed, the host saves the licensed demo configuration and keeps no orders.
     */
    @get:Rule(order = 0)
    val host = DisplayHostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    /**
     * A down event followed by an up event makes a full key press; waitForIdle lets the UI react
     * before the next step.
     */
    private fun press(keyCode: Int, target: android.app.Activity) {
        // Through the window, where the display's key interceptor sits.
        target.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        target.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        compose.waitForIdle()
    }

    @Test
    fun aCapturedKeyIsSavedAndThenSwitchesTheView() {
        val settings = compose.openDeviceSettings()
        compose.searchSettings("Keyboard")
        compose.clickSetting("Keyboard configuration")
        // The keyboard screen is started by the settings activity, not by the display, so it is
        // taken from the settings activity's started intents.
        val screen = launchedFrom(settings.activity, KeyboardConfigurationActivity::class.java)
        compose.waitForIdle()
        compose.onNodeWithText("Keyboard shortcuts").performClick()
        compose.waitForIdle()

        // Of the nodes that can scroll, the last one found is scrolled until the "Next view" row
        // is composed and reachable.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Next view"))
        compose.onNodeWithText("Next view").performClick()
        compose.waitForIdle()
        // The key goes to the keyboard screen's window, which is waiting to capture one.
        press(KeyEvent.KEYCODE_F5, screen.activity)
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        val manager = KeyboardConfigManager(host.app)
        assertEquals(KeyEvent.KEYCODE_F5, manager.getKeyboardConfig().getKeyCodeForAction(KeyboardAction.NEXT_VIEW))

        // The screen is finished first because returnResultTo checks that it is already finishing.
        screen.activity.finish()
        screen.returnResultTo(settings.activity)
        settings.activity.finish()
        compose.backToDisplay(settings)
        compose.waitOnMain {
            // The display has to be on the default view first, so that the later press has a known
            // view to move away from.
            compose.activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ComposeDefaultViewFragment
        }
        press(KeyEvent.KEYCODE_F5, compose.activity)
        compose.waitOnMain {
            compose.activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is ComposeDefaultViewFragment
        }
    }
}
