/*
 * Checks the filter paths of StartActivity over sample orders 101 and 102, told apart on screen by
 * Table 5 and Table 22. It covers the advanced filter screen by zone, order number and article
 * text, the zones dialog and its saved choice, and the server request when no zones are stored.
 * OrdersOnDisplay is the outer rule, so the orders exist before the activity starts.
 * inFilterScreen runs the real filter activity and returns its result; applyCriteria skips that
 * screen and returns built KdsFilterCriteria. Each change is awaited on the main looper before the
 * next check.
 */
package pt.xd.kitchendisplay.filters

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.SemanticsMatcher.Companion.expectValue
import com.google.gson.Gson
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.network.PosServerProcess
import pt.xd.kitchendisplay.orders.OrdersOnDisplay
import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.presentation.ui.filters.ComposeAdvancedFilterActivity
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.xdmapi.entities.MobileBoardZone

/** The advanced filter (filter icon) and the zones dialog narrow the current view of orders 101 and 102. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AdvancedFilterTest {
    private val display = OrdersOnDisplay()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun filteringByZoneAndOrderNumberNarrowsTheViewAndClearingRestoresIt() {
        compose.waitOnMain { compose.isShown("Table 5") && compose.isShown("Table 22") }

        // Choosing Terrace keeps only the Table 22 order; the wait is for Table 5 to vanish before
        // Table 22 is checked.
        compose.inFilterScreen { compose.onNodeWithText("Terrace").performClick() ; compose.onNodeWithText("Filter").performClick() }
        compose.waitOnMain { !compose.isShown("Table 5") }
        check(compose.isShown("Table 22"))

        // Clear must still close the screen with RESULT_OK, which inFilterScreen checks, and both
        // orders return.
        compose.inFilterScreen { compose.onNodeWithText("Clear").performClick() }
        compose.waitOnMain { compose.isShown("Table 5") && compose.isShown("Table 22") }

        // option matches the node whose only text is "101", not an order card containing it;
        // filtering on order 101 keeps only Table 5.
        compose.inFilterScreen { compose.onNode(option("101")).performClick(); compose.onNodeWithText("Filter").performClick() }
        compose.waitOnMain { !compose.isShown("Table 22") }
        check(compose.isShown("Table 5"))
    }

    @Test
    fun theZonesDialogKeepsItsChoiceAfterARestart() {
        // Zones go into the offline database first, so the dialog lists them without asking the
        // server.
        val zones = File("stubs/pos-server/data/zones.json").reader().use { Gson().fromJson(it, Array<MobileBoardZone>::class.java) }
        val db = OfflineDataProvider(display.app)
        zones.forEach(db::insertBoardZone)
        compose.waitOnMain { compose.isShown("Table 5") && compose.isShown("Table 22") }

        // Matching text plus click action picks the Zones control over other nodes with that text.
        compose.inFilterScreen { compose.onNode(hasText("Zones") and hasClickAction()).performClick() }
        compose.waitOnMain { compose.isShown("Filter Zones") }
        // Unticking Room hides Table 5 and leaves Table 22.
        compose.checkboxBeside("Room").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitOnMain { !compose.isShown("Table 5") }
        check(compose.isShown("Table 22"))

        // recreate rebuilds the activity, so the zone choice checked below must come back from
        // storage.
        compose.activityRule.scenario.recreate()
        compose.waitOnMain { compose.isShown("Table 22") }
        compose.inFilterScreen { compose.onNode(hasText("Zones") and hasClickAction()).performClick() }
        compose.waitOnMain { compose.isShown("Filter Zones") }
        compose.checkboxBeside("Room").assert(expectValue(SemanticsProperties.ToggleableState, ToggleableState.Off))
        compose.checkboxBeside("Terrace").assert(expectValue(SemanticsProperties.ToggleableState, ToggleableState.On))
    }

    @Test
    fun withNoZonesStoredTheFirstTapAsksTheServerAndOpensTheDialog() {
        PosServerProcess().use { pos ->
            TestFixtures.saveDemoConfiguration(display.app, pos.port)
            compose.waitOnMain { compose.isShown("Table 5") }

            compose.inFilterScreen { compose.onNode(hasText("Zones") and hasClickAction()).performClick() }
            compose.waitOnMain { compose.isShown("Filter Zones") && compose.isShown("Terrace") }
            check(pos.entries("GETDATALIST").any { it["objectType"].asString.endsWith("MobileBoardZone") })
        }
    }

    @Test
    fun textMatchesArticlesWithoutCaseAndCriteriaOfSeveralKindsMustAllMatch() {
        compose.waitOnMain { compose.isShown("Table 5") && compose.isShown("Table 22") }

        // Upper-case "LEMON" still keeps Table 22 and hides Table 5, so text matching ignores
        // case.
        compose.inFilterScreen { compose.onNode(hasSetTextAction()).performTextInput("LEMON"); compose.onNodeWithText("Filter").performClick() }
        compose.waitOnMain { !compose.isShown("Table 5") }
        check(compose.isShown("Table 22"))

        // A table and an article criterion that both hold for Table 5 keep it, and Table 22 fails
        // the table criterion.
        applyCriteria(KdsFilterCriteria(tables = setOf("Table 5"), articles = setOf("burg")))
        compose.waitOnMain { compose.isShown("Table 5") && !compose.isShown("Table 22") }

        // "Lemonade" does not hold at Table 5, and Table 22 fails the table criterion, so with
        // every kind required neither order shows.
        applyCriteria(KdsFilterCriteria(tables = setOf("Table 5"), articles = setOf("Lemonade")))
        compose.waitOnMain { !compose.isShown("Table 5") && !compose.isShown("Table 22") }
    }

    /** Hands [criteria] back from the filter screen the filter icon opens, as its Filter button does. */
    private fun applyCriteria(criteria: KdsFilterCriteria) {
        compose.onNodeWithContentDescription("Advanced filters").performClick()
        compose.waitForIdle()
        // Pops the launch the filter icon recorded; its intent is what receiveResult matches to
        // the pending request.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        val result = Intent().putExtra(ComposeAdvancedFilterActivity.RESULT_FILTERS_APPLIED, criteria)
        // Delivers RESULT_OK with the criteria under RESULT_FILTERS_APPLIED, as the Filter
        // button's result carries them.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    /** A filter option: a node whose only text is [text] (an order card holds more texts). */
    private fun option(text: String) = SemanticsMatcher("option $text") {
        // A card merges several texts, so only a node whose text list is exactly [text] matches.
        it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text)
    } and hasClickAction()
}

/**
 * Opens the filter screen from the top bar's filter icon, does [actions] in it and hands its
 * result back to StartActivity, as the activity-result launcher does.
 */
fun AndroidComposeTestRule<*, StartActivity>.inFilterScreen(actions: () -> Unit) {
    onNodeWithContentDescription("Advanced filters").performClick()
    waitForIdle()
    // The launch is only recorded, so the filter activity is built from its intent and set up by
    // hand.
    val started = shadowOf(activity).nextStartedActivityForResult
    val filter = Robolectric.buildActivity(ComposeAdvancedFilterActivity::class.java, started.intent).setup()
    waitForIdle()
    actions()
    // actions must end with a button that finishes the screen; otherwise this wait times out and
    // prints the screen.
    waitOnMain { filter.get().isFinishing }
    val result = shadowOf(filter.get())
    // The filter activity is taken through pause, stop and destroy so it does not outlive this
    // call.
    filter.pause().stop().destroy()
    // A missing result intent is replaced by an empty one, since receiveResult needs an intent.
    shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent ?: Intent())
    // Checked after delivery, so a cancelled screen still reaches StartActivity but fails the
    // test.
    check(result.resultCode == Activity.RESULT_OK)
}
