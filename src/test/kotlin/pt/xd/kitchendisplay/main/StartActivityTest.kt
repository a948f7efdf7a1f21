package pt.xd.kitchendisplay.main

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeDefaultViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeGroupedItemsViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepViewFragment
import pt.xd.kitchendisplay.service.BootReceiver
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.SecurePreferences

/** J1, J9, J11: the app's start behind the licence, on boot, and the view it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<SyncService>

    @Before
    fun behindLicence() {
        TestFixtures.saveDemoConfiguration(app, ServerSocket(0).use { it.localPort })
        service = TestFixtures.hostSyncService(app)
    }

    @After
    fun stopService() {
        service.destroy()
    }

    @Test
    fun startRestoresTheKeptOrdersAndShowsTheCurrentView() {
        SecurePreferences.getEncryptedPreferences(app).edit()
            .putString("memory", Gson().toJson(TestFixtures.sampleOrders())).commit()

        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            waitOnMain { shown("2 x Burger") && shown("2 x Lemonade") }
            assertEquals(ComposeDefaultViewFragment::class.java, scenario.shownView())
        }
    }

    @Test
    fun viewChosenInTheDrawerOrTheViewDialogIsKeptAcrossARestart() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            waitOnMain { scenario.shownView() == ComposeDefaultViewFragment::class.java }
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Step columns").performClick()
            waitOnMain { scenario.shownView() == ComposeStepViewFragment::class.java }
        }
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            waitOnMain { scenario.shownView() == ComposeStepViewFragment::class.java }
            compose.onNodeWithContentDescription("Select view").performClick()
            compose.onNode(hasText("Grouped items") and hasAnyAncestor(isDialog())).performClick()
            waitOnMain { scenario.shownView() == ComposeGroupedItemsViewFragment::class.java }
        }
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            repeat(20) { idle() }
            println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
                .lines().filter { "Text" in it || "ContentDescription" in it }.joinToString("\n"))
            waitOnMain { scenario.shownView() == ComposeGroupedItemsViewFragment::class.java }
        }
    }

    @Test
    fun bootStartsTheDisplay() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(StartActivity::class.java.name, started.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<StartActivity>(started).use {
            waitOnMain { shown("Kitchen Display") }
        }
    }

    private fun ActivityScenario<StartActivity>.shownView(): Class<*>? {
        var shown: Class<*>? = null
        onActivity { shown = it.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass }
        return shown
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitOnMain(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}
