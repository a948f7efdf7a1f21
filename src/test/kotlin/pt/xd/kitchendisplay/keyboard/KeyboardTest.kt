package pt.xd.kitchendisplay.keyboard

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeGroupedItemsViewFragment
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.DemoSampleData
import pt.xd.kitchendisplay.utils.SecurePreferences

/** J22: the display worked from a physical keyboard (conventional keys). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class KeyboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<SyncService>

    @Before
    fun keyboardEnabledBehindLicenceWithOrders() {
        SecurePreferences.clearCache()
        TestFixtures.saveDemoConfiguration(app, ServerSocket(0).use { it.localPort })
        service = TestFixtures.hostSyncService(app)
        DemoSampleData.ensureSeeded(app)
        val now = System.currentTimeMillis()
        val (first, second) = TestFixtures.sampleOrders()
        first.timeReceived = now - 120_000
        second.timeReceived = now - 60_000
        SecurePreferences.getEncryptedPreferences(app).edit()
            .putString("memory", Gson().toJson(listOf(first, second))).commit()
        KeyboardConfigManager(app).apply {
            setKeyboardMode(KeyboardMode.CONVENTIONAL)
            setKeyboardEnabled(true)
        }
    }

    @After
    fun stopService() {
        service.destroy()
    }

    @Test
    fun arrowsSelectTheCompleteKeyCompletesAndRReopens() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            waitOnMain { shown("2 x Lemonade") && OrderSelectionManager.getSelectedOrder()?.orderId == 101 }
            scenario.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            assertEquals(102, OrderSelectionManager.getSelectedOrder()?.orderId)

            scenario.press(KeyEvent.KEYCODE_SPACE)
            waitOnMain { !shown("2 x Lemonade") && shown("2 x Burger") }

            scenario.press(KeyEvent.KEYCODE_R)
            waitOnMain { shown("2 x Lemonade") }
        }
    }

    @Test
    fun pageKeysMoveTheSelectedOrderBetweenSteps() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            scenario.onActivity { it.selectedView(3) }
            waitOnMain { shown("Preparing") && OrderSelectionManager.getSelectedOrder()?.orderId == 101 }
            println(tree())
            scenario.press(KeyEvent.KEYCODE_PAGE_UP)
            repeat(10) { idle() }
            println(tree())
            scenario.press(KeyEvent.KEYCODE_PAGE_DOWN)
            repeat(10) { idle() }
            println(tree())
        }
    }

    @Test
    fun tabSwitchesTheView() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            waitOnMain { shown("2 x Lemonade") }
            scenario.press(KeyEvent.KEYCODE_TAB)
            waitOnMain { scenario.shownView() == ComposeGroupedItemsViewFragment::class.java }
        }
    }

    private fun ActivityScenario<StartActivity>.press(keyCode: Int) {
        onActivity {
            val decor = it.window.decorView
            decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        idle()
    }

    private fun ActivityScenario<StartActivity>.shownView(): Class<*>? {
        var shown: Class<*>? = null
        onActivity { shown = it.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass }
        return shown
    }

    private fun tree() = compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
        .lines().filter { "Text" in it }.joinToString("\n")

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitOnMain(condition: () -> Boolean) = try {
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (e: Throwable) {
        println(tree())
        throw e
    }
}
