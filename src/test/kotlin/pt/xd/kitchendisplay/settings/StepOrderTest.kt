/*
 * Reorders the production steps on the step order screen and checks that the display's step
 * columns follow the saved order. The seed selects the sample area and the step columns view and
 * keeps the sample orders, so the columns are on screen from the start. The columns' horizontal
 * positions are compared before and after the change. The step order screen is launched from the
 * settings activity, saves and finishes, and its result goes back to settings. The settings then
 * close and their result goes back to the display, whose columns must swap.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.StepOrderConfigActivity
import pt.xd.kitchendisplay.utils.DemoSampleData
import pt.xd.kitchendisplay.utils.StepOrderPreferencesManager

/** The production step order screen, opened from the application settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class StepOrderTest {
    @get:Rule(order = 0)
    val host = DisplayHostRule(seed = { app ->
        // The sample area (stages Pending, Preparing, Ready) selected, and the step columns view.
        DemoSampleData.ensureSeeded(app)
        sampleOrdersKept(app)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("view", 3).commit()
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    /**
     * A step name can match several nodes, so the leftmost match stands for the column; minOf
     * throws if nothing matches.
     */
    private fun left(text: String) =
        compose.onAllNodesWithText(text).fetchSemanticsNodes().minOf { it.boundsInRoot.left }

    @Test
    fun theSavedOrderIsTheOrderOfTheStepColumns() {
        compose.waitOnMain { compose.isShown("Preparing") && compose.isShown("Ready") }
        assertTrue(left("Preparing") < left("Ready"))

        val settings = compose.openDeviceSettings()
        compose.searchSettings("Production")
        compose.clickSetting("Production step order")
        val screen = launchedFrom(settings.activity, StepOrderConfigActivity::class.java)
        compose.waitForIdle()
        // Rows: Pending, Preparing, Ready, Completed; Ready moves above Preparing.
        compose.onAllNodesWithContentDescription("Mover para cima")[2].performClick()
        compose.onNodeWithText("Guardar").performClick()
        compose.waitOnMain { screen.activity.isFinishing }
        // The saved ids put 9203 before 9202, which is Ready moving above Preparing; Pending,
        // 9201, stays first.
        assertEquals(listOf(9201, 9203, 9202), StepOrderPreferencesManager.getCustomOrder(host.app))

        // Saving finished the screen itself, which returnResultTo requires.
        screen.returnResultTo(settings.activity)
        compose.pressBack()
        compose.backToDisplay(settings)
        // The wait repeats until the display, back in front, has redrawn Ready to the left of
        // Preparing.
        compose.waitOnMain { left("Ready") < left("Preparing") }
    }
}
