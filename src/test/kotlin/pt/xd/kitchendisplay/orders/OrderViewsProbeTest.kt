package pt.xd.kitchendisplay.orders

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.OrdersRepositoryEntryPoint
import pt.xd.kitchendisplay.utils.Application

@RunWith(RobolectricTestRunner::class)
class OrderViewsProbeTest {
    private val display = OrdersOnDisplay()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: org.junit.rules.RuleChain = org.junit.rules.RuleChain.outerRule(display).around(compose)

    @Test
    fun probe() {
        ShadowLog.stream = System.out
        val scenario = ActivityScenario.launch(StartActivity::class.java)
        for (v in listOf(0, 1, 2, 3, 4, 5, 10, 11)) {
            scenario.onActivity { it.selectedView(v) }
            repeat(10) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); compose.waitForIdle() }
            println("=== VIEW $v ===")
            println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
                .lines().filter { "Text" in it || "ContentDescription" in it }.joinToString("\n"))
        }
    }
}
