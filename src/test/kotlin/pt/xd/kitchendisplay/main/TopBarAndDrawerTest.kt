package pt.xd.kitchendisplay.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.format.DateFormat
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.net.ServerSocket
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.DemoSampleData
import pt.xd.kitchendisplay.utils.SecurePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

/** J21: the top bar's toggles and clock, and the drawer's actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TopBarAndDrawerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<SyncService>

    @Before
    fun behindLicenceWithOrders() {
        SecurePreferences.clearCache()
        TestFixtures.saveDemoConfiguration(app, ServerSocket(0).use { it.localPort })
        service = TestFixtures.hostSyncService(app)
        // The demo areas give the step views their steps.
        DemoSampleData.ensureSeeded(app)
        val now = System.currentTimeMillis()
        val (first, second) = TestFixtures.sampleOrders()
        first.timeReceived = now - 120_000
        second.timeReceived = now - 60_000
        val completed = TestFixtures.sampleOrder(101).apply {
            orderId = 103; tableNumber = 7; setTableDescription("Table 7"); status = 1
            timeReceived = now - 300_000; timeFinished = now - 200_000
            content?.forEach { it.guid = it.guid + "-103" }
        }
        SecurePreferences.getEncryptedPreferences(app).edit()
            .putString("memory", Gson().toJson(listOf(first, second)))
            .putString("memory2", Gson().toJson(listOf(completed))).commit()
    }

    @After
    fun stopService() {
        service.destroy()
    }

    @Test
    fun topBarTogglesTakeEffect() {
        ActivityScenario.launch(StartActivity::class.java).use {
            waitOnMain { shown("Table 22") }
            assertTrue(left("Table 5") < left("Table 22"))
            compose.onNodeWithContentDescription("Oldest first").performClick()
            waitOnMain { left("Table 22") < left("Table 5") }
            compose.onNodeWithContentDescription("Newest first").assertExists()

            assertTrue(!shown(clockText()))
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_show_top_bar_clock", true).commit()
            waitOnMain { shown(clockText()) }

            chooseInDrawer("Step columns")
            waitOnMain { shown("Pending") }
            assertTrue(!shown("Table 7"))
            compose.onNode(isToggleable()).performClick()
            waitOnMain { shown("Table 7") }
        }
    }

    @Test
    fun stepHeaderSideIsKeptAcrossARestart() {
        ActivityScenario.launch(StartActivity::class.java).use {
            chooseInDrawer("Step rows")
            waitOnMain { shown("Pending") && shown("Table 5") }
            assertTrue(bottom("Pending") <= top("Table 5"))
            compose.onNodeWithContentDescription("Toggle step header layout").performClick()
            waitOnMain { right("Pending", true) <= left("Table 5") }
        }
        ActivityScenario.launch(StartActivity::class.java).use {
            waitOnMain { shown("Pending", true) && shown("Table 5") }
            assertTrue(right("Pending", true) <= left("Table 5"))
        }
    }

    @Test
    fun drawerClearsOrdersAndTheSettingsScreenLoadsDataOrDisconnects() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            waitOnMain { shown("2 x Burger") }
            chooseInDrawer("Clear orders")
            waitOnMain { !shown("2 x Burger") && shown("Connected to DEMO") }

            settingsScreenReturns(scenario, "load_data")
            waitOnMain { ShadowToast.getTextOfLatestToast() == "Loading data…" }

            settingsScreenReturns(scenario, "disconnect")
            waitOnMain { shown("Not connected. Tap the button below to connect to the server.") && shown("Disconnected") }
            assertEquals("", app.license)
        }
    }

    private fun settingsScreenReturns(scenario: ActivityScenario<StartActivity>, action: String) {
        chooseInDrawer("Device")
        idle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(ComposeApplicationSettingsActivity::class.java.name, started.intent.component?.className)
            shadowOf(activity).receiveResult(
                started.intent, Activity.RESULT_OK,
                Intent().putExtra(ComposeApplicationSettingsActivity.EXTRA_ACTION, action)
            )
        }
    }

    private fun chooseInDrawer(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(inDrawer)).performScrollToNode(hasText(item))
        compose.onNodeWithText(item).performClick()
        idle()
    }

    private val inDrawer = SemanticsMatcher.expectValue(SemanticsProperties.PaneTitle, "Navigation menu")

    private fun clockText() = DateFormat.getTimeFormat(app).format(Date())

    private fun left(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().left
    private fun right(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).getUnclippedBoundsInRoot().right
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top
    private fun bottom(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().bottom

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitOnMain(condition: () -> Boolean) = try {
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (e: Throwable) {
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
            .lines().filter { "Text" in it || "ContentDescription" in it || "Node" in it }.joinToString("\n"))
        throw e
    }
}
