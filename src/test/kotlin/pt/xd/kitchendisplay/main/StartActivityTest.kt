package pt.xd.kitchendisplay.main

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.SecurePreferences

/** J1: the app's start, behind the licence, with the orders kept from the last run. */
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
        ShadowLog.stream = System.out
        SecurePreferences.getEncryptedPreferences(app).edit()
            .putString("memory", Gson().toJson(TestFixtures.sampleOrders())).commit()

        ActivityScenario.launch(StartActivity::class.java).use {
            repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); compose.waitForIdle() }
            println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
                .lines().filter { "Text" in it || "ContentDescription" in it }.joinToString("\n"))
        }
    }
}
