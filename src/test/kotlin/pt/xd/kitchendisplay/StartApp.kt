package pt.xd.kitchendisplay

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

/**
 * The app's start under its host, Robolectric: launches the launcher activity and prints what is
 * on screen (the texts and controls of every Compose root). Run by the README's start command;
 * the name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun start() {
        val seconds = System.getProperty("seconds", "2").toLong()
        repeat((seconds * 10).toInt()) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            compose.waitForIdle()
        }
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        println("=== On screen (${compose.activity.javaClass.simpleName}) ===")
        println(roots.printToString(maxDepth = Int.MAX_VALUE))
    }
}
