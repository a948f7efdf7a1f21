/*
 * Launches the start activity behind the licence with ActivityScenario and checks which fragment
 * is in the fragment container. One test restores orders kept in preferences. Another picks views
 * from the drawer and from the view dialog across three separate launches, where each launch must
 * come up in the view the previous one stored. The last sends the boot broadcast and launches the
 * intent it produced.
 */
package pt.xd.kitchendisplay.main

import pt.xd.kitchendisplay.waitOnMain
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeDefaultViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeGroupedItemsViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepViewFragment

/** The app's start behind the licence, the start on boot, and the view it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartActivityTest {
    private val display = BehindLicence()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun startRestoresTheKeptOrdersAndShowsTheCurrentView() {
        // The orders are kept before launch, so the start has them to restore without receiving
        // anything.
        display.keepOrders(TestFixtures.sampleOrders())

        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.waitOnMain { compose.shown("2 x Burger") && compose.shown("2 x Lemonade") }
            // With no view ever chosen, the default orders fragment is the one shown.
            assertEquals(ComposeDefaultViewFragment::class.java, scenario.shownView())
        }
    }

    @Test
    fun viewChosenInTheDrawerOrTheViewDialogIsKeptAcrossARestart() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.waitOnMain { scenario.shownView() == ComposeDefaultViewFragment::class.java }
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Step columns").performClick()
            compose.waitOnMain { scenario.shownView() == ComposeStepViewFragment::class.java }
        }
        // A fresh launch must come up in step columns, which shows the drawer's choice was stored.
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.waitOnMain { scenario.shownView() == ComposeStepViewFragment::class.java }
            compose.onNodeWithContentDescription("Select view").performClick()
            // Limited to a node inside a dialog, so it is the view dialog's Grouped items entry
            // and not another node with the same text.
            compose.onNode(hasText("Grouped items") and hasAnyAncestor(isDialog())).performClick()
            compose.waitOnMain { scenario.shownView() == ComposeGroupedItemsViewFragment::class.java }
        }
        // A third launch checks that the dialog's choice was stored as well.
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.waitOnMain { scenario.shownView() == ComposeGroupedItemsViewFragment::class.java }
        }
    }

    @Test
    fun bootStartsTheDisplay() {
        val app = display.app
        // Setting the package makes the broadcast go only to the app's own receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Idling runs the receiver, and the activity it starts is recorded on the application's
        // shadow.
        compose.idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(StartActivity::class.java.name, started.component?.className)
        // Masking with the flag checks that the new-task bit is set, whatever other flags the
        // intent also carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // Launching from that recorded intent checks that the boot start reaches the default view.
        ActivityScenario.launch<StartActivity>(started).use { scenario ->
            compose.waitOnMain { scenario.shownView() == ComposeDefaultViewFragment::class.java }
        }
    }
}
