package pt.xd.kitchendisplay.main

import android.os.Looper
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.SecurePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * The display put behind the licence (demo configuration, no server listening) with its SyncService
 * hosted. SecurePreferences keeps its instance in a static field, which outlives Robolectric's
 * per-test application: it is dropped before and after each test.
 */
class BehindLicence : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<SyncService>

    override fun before() {
        TestFixtures.saveDemoConfiguration(app, ServerSocket(0).use { it.localPort })
        service = TestFixtures.hostSyncService(app)
    }

    override fun after() {
        service.destroy()
    }

    /** The orders kept from the last run, where the app keeps them ("memory", "memory2"). */
    fun keepOrders(received: List<MobileKitchenOrder>, archived: List<MobileKitchenOrder> = emptyList()) {
        SecurePreferences.getEncryptedPreferences(app).edit()
            .putString("memory", Gson().toJson(received))
            .putString("memory2", Gson().toJson(archived)).commit()
    }
}

fun ActivityScenario<StartActivity>.shownView(): Class<*>? {
    var shown: Class<*>? = null
    onActivity { shown = it.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass }
    return shown
}

fun ComposeTestRule.idle() {
    shadowOf(Looper.getMainLooper()).idle()
    waitForIdle()
}

fun ComposeTestRule.shown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.bounds(text: String, substring: Boolean = false) =
    onNodeWithText(text, substring).getUnclippedBoundsInRoot()

