package pt.xd.kitchendisplay.main

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.preference.PreferenceManager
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
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.DemoSampleData
import pt.xd.kitchendisplay.utils.SecurePreferences

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TopBarAndDrawerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<SyncService>

    @Before
    fun behindLicence() {
        SecurePreferences.clearCache()
        TestFixtures.saveDemoConfiguration(app, ServerSocket(0).use { it.localPort })
        service = TestFixtures.hostSyncService(app)
    }

    @After
    fun stopService() {
        service.destroy()
    }

    @Test
    fun probe() {
        DemoSampleData.ensureSeeded(app)
        val orders = TestFixtures.sampleOrders()
        val done = orders[1].apply { status = 1; timeFinished = System.currentTimeMillis() }
        SecurePreferences.getEncryptedPreferences(app).edit()
            .putString("memory", Gson().toJson(listOf(orders[0])))
            .putString("memory2", Gson().toJson(listOf(done))).commit()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_show_top_bar_clock", true).commit()
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            for (v in listOf(3, 4)) {
                scenario.onActivity { it.selectedView(v) }
                repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); compose.waitForIdle() }
                println("=== VIEW $v ===")
                println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
                    .lines().filter { "Text" in it || "ContentDescription" in it || "Node" in it || "Role" in it || "Toggle" in it }.joinToString("\n"))
            }
        }
    }
}
