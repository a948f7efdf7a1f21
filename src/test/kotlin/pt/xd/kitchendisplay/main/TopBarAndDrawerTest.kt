/*
 * Drives the main activity behind the licence over kept orders: two open orders plus an archived
 * copy of 101 that becomes order 103 on table 7. It checks the sort toggle by the cards'
 * left-to-right order and the clock preference. It checks the step columns' toggle for the
 * archived order and that the step header side survives a relaunch. It also checks Clear orders
 * and the settings screen's results, which are handed back through the activity's shadow.
 * chooseInDrawer finds the drawer's list by its pane title and scrolls it to the item before
 * clicking it.
 */
package pt.xd.kitchendisplay.main

import pt.xd.kitchendisplay.waitOnMain
import android.app.Activity
import android.content.Intent
import android.text.format.DateFormat
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity
import pt.xd.kitchendisplay.utils.DemoSampleData

/** The top bar's toggles and clock, and the drawer's actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TopBarAndDrawerTest {
    private val display = BehindLicence()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Before
    fun keptOrders() {
        // The demo areas give the step views their steps.
        DemoSampleData.ensureSeeded(display.app)
        val now = System.currentTimeMillis()
        val (first, second) = TestFixtures.sampleOrders()
        // Receive times 120 s and 60 s in the past put table 5 before table 22 in the default
        // sort.
        first.timeReceived = now - 120_000
        second.timeReceived = now - 60_000
        val completed = TestFixtures.sampleOrder(101).apply {
            orderId = 103; tableNumber = 7; setTableDescription("Table 7"); status = 1
            timeReceived = now - 300_000; timeFinished = now - 200_000
            // Each item guid gets -103 appended, so g becomes g-103 and the copy's items stay
            // distinct from order 101's.
            content?.forEach { it.guid = it.guid + "-103" }
        }
        // The copy is passed as the archived list, which keepOrders stores apart from the received
        // orders.
        display.keepOrders(listOf(first, second), listOf(completed))
    }

    @Test
    fun topBarTogglesTakeEffect() {
        ActivityScenario.launch(StartActivity::class.java).use {
            compose.waitOnMain { compose.shown("Table 22") }
            // Table 5 starts to the left of table 22; after the click the two must swap sides.
            assertTrue(compose.bounds("Table 5").left < compose.bounds("Table 22").left)
            compose.onNodeWithContentDescription("Oldest first").performClick()
            compose.waitOnMain { compose.bounds("Table 22").left < compose.bounds("Table 5").left }
            // The button's description changes to the other sort, so its label shows the choice
            // that is not in effect.
            compose.onNodeWithContentDescription("Newest first").assertExists()

            assertFalse(clockShown())
            // The preference is written while the activity runs, so the clock must appear without
            // a restart.
            PreferenceManager.getDefaultSharedPreferences(display.app).edit()
                .putBoolean("pref_key_show_top_bar_clock", true).commit()
            compose.waitOnMain { clockShown() }

            chooseInDrawer("Step columns")
            compose.waitOnMain { compose.shown("Pending") }
            // The archived table 7 is absent from the step columns until the toggle is clicked.
            // onNode fails unless exactly one toggleable node exists, so the click lands on that
            // single toggle.
            assertFalse(compose.shown("Table 7"))
            compose.onNode(isToggleable()).performClick()
            compose.waitOnMain { compose.shown("Table 7") }
        }
    }

    @Test
    fun stepHeaderSideIsKeptAcrossARestart() {
        ActivityScenario.launch(StartActivity::class.java).use {
            chooseInDrawer("Step rows")
            compose.waitOnMain { compose.shown("Pending") && compose.shown("Table 5") }
            // Header above the cards at first: its bottom is at or above table 5's top.
            assertTrue(compose.bounds("Pending").bottom <= compose.bounds("Table 5").top)
            compose.onNodeWithContentDescription("Toggle step header layout").performClick()
            compose.waitOnMain { headerLeftOfCards() }
        }
        ActivityScenario.launch(StartActivity::class.java).use {
            // A substring match still finds the header if its text contains Pending among other
            // text in the side layout.
            compose.waitOnMain { compose.shown("Pending", substring = true) && compose.shown("Table 5") }
            assertTrue(headerLeftOfCards())
        }
    }

    @Test
    fun drawerClearsOrdersAndTheSettingsScreenLoadsDataOrDisconnects() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.waitOnMain { compose.shown("2 x Burger") }
            chooseInDrawer("Clear orders")
            // Connected to DEMO still showing confirms that clearing the orders left the
            // connection in place.
            compose.waitOnMain { !compose.shown("2 x Burger") && compose.shown("Connected to DEMO") }

            settingsScreenReturns(scenario, ComposeApplicationSettingsActivity.ACTION_LOAD_DATA)
            compose.waitOnMain { ShadowToast.getTextOfLatestToast() == "Loading data…" }

            settingsScreenReturns(scenario, ComposeApplicationSettingsActivity.ACTION_DISCONNECT)
            compose.waitOnMain {
                compose.shown("Not connected. Tap the button below to connect to the server.") &&
                    compose.shown("Disconnected")
            }
            // After a disconnect the app's licence is the empty string.
            assertEquals("", display.app.license)
        }
    }

    /**
     * The header counts as left of the cards when its right edge is at or before table 5's left
     * edge.
     */
    private fun headerLeftOfCards() =
        compose.bounds("Pending", substring = true).right <= compose.bounds("Table 5").left

    /**
     * The drawer's Device entry starts the settings activity for a result. Instead of running it,
     * the test checks the recorded intent and delivers RESULT_OK with the action, as if the screen
     * had returned it.
     */
    private fun settingsScreenReturns(scenario: ActivityScenario<StartActivity>, action: String) {
        chooseInDrawer("Device")
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(ComposeApplicationSettingsActivity::class.java.name, started.intent.component?.className)
            shadowOf(activity).receiveResult(
                started.intent, Activity.RESULT_OK,
                Intent().putExtra(ComposeApplicationSettingsActivity.EXTRA_ACTION, action)
            )
        }
    }

    /**
     * Matches the drawer pane by its title, so the scroll targets the drawer's list and not
     * another scrollable container.
     */
    private val inDrawer = SemanticsMatcher.expectValue(SemanticsProperties.PaneTitle, "Navigation menu")

    private fun chooseInDrawer(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(inDrawer)).performScrollToNode(hasText(item))
        compose.onNodeWithText(item).performClick()
        // Idling lets the chosen item's effects land before the caller starts waiting.
        compose.idle()
    }

    /** The clock shows the time of day (this minute, or the last one if it just turned). */
    private fun clockShown(): Boolean {
        // Both this minute and the previous one are accepted. If the check runs at 10:31:00 but
        // the clock last drew at 10:30:59, the second format matches 10:30.
        val now = System.currentTimeMillis()
        // The time format comes from the app context, so the text follows the device's 12- or
        // 24-hour setting.
        val format = DateFormat.getTimeFormat(display.app)
        return compose.shown(format.format(now)) || compose.shown(format.format(now - 60_000))
    }
}
