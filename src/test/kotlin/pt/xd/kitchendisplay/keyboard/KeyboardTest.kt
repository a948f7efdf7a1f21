/*
 * Launches the start activity over kept orders 101 and 102 with the keyboard enabled in
 * conventional mode. It presses keys through the window's decor view and checks selection,
 * completion, reopening, moves between steps and a double view switch. The @Before hook stores the
 * orders and keyboard settings before each test launches its activity. The @After hook turns the
 * keyboard off again. press idles the main looper and Compose after each batch, so checks that
 * follow see the keys already handled.
 */
package pt.xd.kitchendisplay.keyboard

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.main.BehindLicence
import pt.xd.kitchendisplay.main.bounds
import pt.xd.kitchendisplay.main.idle
import pt.xd.kitchendisplay.main.shown
import pt.xd.kitchendisplay.main.shownView
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeGroupedItemsViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewFragment
import pt.xd.kitchendisplay.utils.DemoSampleData

/** The display worked from a physical keyboard (the conventional keys). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class KeyboardTest {
    private val display = BehindLicence()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Before
    fun keyboardEnabledWithKeptOrders() {
        // The demo areas give the step views their steps.
        DemoSampleData.ensureSeeded(display.app)
        val now = System.currentTimeMillis()
        val (first, second) = TestFixtures.sampleOrders()
        // Receive times 120 s and 60 s in the past give the two orders a fixed age order on
        // screen.
        first.timeReceived = now - 120_000
        second.timeReceived = now - 60_000
        display.keepOrders(listOf(first, second))
        KeyboardConfigManager(display.app).apply {
            setKeyboardMode(KeyboardMode.CONVENTIONAL)
            setKeyboardEnabled(true)
        }
    }

    @After
    fun keyboardOff() {
        // The enabled flag's flow is process-wide: leave it off for the next tests.
        KeyboardConfigManager(display.app).setKeyboardEnabled(false)
    }

    @Test
    fun arrowsSelectTheCompleteKeyCompletesAndRReopens() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.waitOnMain { compose.shown("2 x Lemonade") && selectedOrderId() == 101 }
            scenario.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            assertEquals(102, selectedOrderId())

            // Space completes the selected order 102: its lemonade line disappears while 101's
            // burger stays.
            scenario.press(KeyEvent.KEYCODE_SPACE)
            compose.waitOnMain { !compose.shown("2 x Lemonade") && compose.shown("2 x Burger") }

            // R reopens the order just completed, which brings its lemonade line back.
            scenario.press(KeyEvent.KEYCODE_R)
            compose.waitOnMain { compose.shown("2 x Lemonade") }
        }
    }

    @Test
    fun pageKeysMoveTheSelectedOrderBetweenSteps() {
        // commit writes synchronously, so the stored view value is in place before the activity
        // reads it at launch.
        PreferenceManager.getDefaultSharedPreferences(display.app).edit().putInt("view", 3).commit()
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.waitOnMain { compose.shown("Preparing") && selectedOrderId() == 101 }
            // Table 5 starts in Pending, so the page keys have a known column to move it out of
            // and back into.
            assertTrue(inPendingColumn("Table 5"))

            // Page up moves the selected order 101 out of Pending.
            scenario.press(KeyEvent.KEYCODE_PAGE_UP)
            compose.waitOnMain { !inPendingColumn("Table 5") }

            // The selection keeps its slot, so the moved order is selected again first.
            scenario.press(KeyEvent.KEYCODE_DPAD_DOWN)
            assertEquals(101, selectedOrderId())
            // Page down moves the same order back into Pending.
            scenario.press(KeyEvent.KEYCODE_PAGE_DOWN)
            compose.waitOnMain { inPendingColumn("Table 5") }
        }
    }

    @Test
    fun twoTabsBackToBackSwitchTheViewTwice() {
        PreferenceManager.getDefaultSharedPreferences(display.app).edit().putInt("view", 4).commit()
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.waitOnMain { scenario.shownView() == ComposeStepRowViewFragment::class.java }
            // Step rows -> standard, whose fragment is not attached yet at the second Tab -> grouped items.
            scenario.press(KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_TAB)
            compose.waitOnMain { scenario.shownView() == ComposeGroupedItemsViewFragment::class.java }
        }
    }

    /**
     * Reads OrderSelectionManager's shared selection; the result is null when no order is
     * selected.
     */
    private fun selectedOrderId() = OrderSelectionManager.getSelectedOrder()?.orderId

    /**
     * Counts a text as in the column when its left edge is left of the Pending header's right
     * edge. Example: a card at x=100 under a header spanning 0..300 counts; a card at x=320 does
     * not.
     */
    private fun inPendingColumn(text: String) = compose.bounds(text).left < compose.bounds("Pending").right

    /** Keys pressed and released one after another, as the window delivers them. */
    private fun ActivityScenario<StartActivity>.press(vararg keyCodes: Int) {
        // onActivity runs on the main thread. For each key, the down event is sent and then the up
        // event, and all keys go out before the single idle. So two Tabs arrive with no idle
        // between them.
        onActivity {
            val decor = it.window.decorView
            for (keyCode in keyCodes) {
                decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
            }
        }
        compose.idle()
    }
}
