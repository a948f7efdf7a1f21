/*
 * Starts the main screen over order 101, whose burger goes to one printer and soup to another,
 * then goes through the drawer's Device entry to the settings activity and picks Manage printers.
 * Robolectric only records activities that are started, so the test builds the settings activity
 * from that recorded intent and passes its result back by hand. It then checks that saving only
 * Printer 1 hides the soup and keeps the burger.
 */
package pt.xd.kitchendisplay.filters

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasAnyDescendant
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.orders.OrdersOnDisplay
import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity

/** Choosing printers in the printer management dialog hides the other printers' items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PrinterManagementTest {
    /** Order 101 with its burger sent to printer 1 and its soup to printer 2. */
    private val display = OrdersOnDisplay(orders = {
        listOf(TestFixtures.sampleOrder(101).apply {
            // Each item gets a twenty-slot printer array. Here only index 0 is true, so the burger
            // goes to the first printer alone; the next line sets only index 1 for the soup.
            content!![0].printers = BooleanArray(20) { it == 0 }
            content!![1].printers = BooleanArray(20) { it == 1 }
        })
    })
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun choosingPrintersHidesTheOtherPrintersItems() {
        compose.waitOnMain { compose.isShown("Burger") && compose.isShown("Vegetable soup") }

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Interface"))).performScrollToNode(hasText("Device"))
        compose.onNodeWithText("Device").performClick()
        compose.waitForIdle()
        // The settings activity is built from the exact intent the main activity asked for, so
        // that intent's extras reach it as they would in a real start.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(ComposeApplicationSettingsActivity::class.java, started.intent).setup()
        compose.onNodeWithText("Manage printers").performClick()
        compose.waitOnMain { settings.get().isFinishing }
        // The result code and intent are read from the shadow before the activity is torn down.
        // They are then delivered under the original intent, so the main activity can match them
        // to its pending request.
        val result = shadowOf(settings.get())
        settings.pause().stop().destroy()
        shadowOf(compose.activity).receiveResult(started.intent, result.resultCode, result.resultIntent)

        compose.waitOnMain { compose.isShown("Printer 1") }
        // Clearing every box first means only Printer 1 is checked after the next click, whatever
        // the dialog had selected before.
        compose.onNodeWithText("Remove all").performClick()
        compose.checkboxBeside("Printer 1").performClick()
        compose.onNodeWithText("Save").performClick()

        // The soup's card line disappearing shows the filter was applied. The burger must still be
        // there, so the filter did not simply hide everything.
        compose.waitOnMain { !compose.isShown("Vegetable soup") }
        check(compose.isShown("Burger"))
    }
}
