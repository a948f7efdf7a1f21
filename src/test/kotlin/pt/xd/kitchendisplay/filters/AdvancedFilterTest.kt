package pt.xd.kitchendisplay.filters

import android.app.Activity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.filters.ComposeAdvancedFilterActivity
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.utils.Application

@RunWith(RobolectricTestRunner::class)
class AdvancedFilterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun explore() {
        ShadowLog.stream = System.out
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestFixtures.saveDemoConfiguration(app, java.net.ServerSocket(0).use { it.localPort })
        app.withReceivedOrdersLocked { it.addAll(TestFixtures.sampleOrders()) }
        app.writeOrdersSnapshotToPreferences()
        val service = Robolectric.buildService(pt.xd.kitchendisplay.service.SyncService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, pt.xd.kitchendisplay.service.SyncService::class.java), service.get().onBind(android.content.Intent()))
        val scenario = ActivityScenario.launch(StartActivity::class.java)
        compose.waitForIdle()
        Thread.sleep(2000)
        compose.waitForIdle()
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        compose.onNode(hasContentDescription("Advanced filters")).performClick()
        compose.waitForIdle()
        lateinit var start: StartActivity
        scenario.onActivity { start = it }
        val intent = shadowOf(start).nextStartedActivityForResult
        println("INTENT " + intent?.intent)
        val filter = Robolectric.buildActivity(ComposeAdvancedFilterActivity::class.java, intent.intent).setup()
        compose.waitForIdle()
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
