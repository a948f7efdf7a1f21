/*
 * Opens the device settings from the running display and finds each preference through the
 * settings search. It then checks both what is stored and what the display or the settings screen
 * shows afterwards. Screens launched from another activity are reached with launchedFrom. Each is
 * left explicitly, through returnResultTo or backToDisplay, because Robolectric records started
 * activities without running them.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeGroupedItemsViewFragment
import pt.xd.kitchendisplay.presentation.ui.settings.RefreshTimeConfigActivity
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/** The application settings screen, opened from the drawer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ApplicationSettingsTest {
    /**
     * Order 0 wraps the compose rule, so the host is prepared before StartActivity launches.
     */
    @get:Rule(order = 0)
    val host = DisplayHostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun beepAndDefaultViewAreStoredAndTheViewChangesOnReturn() {
        val settings = compose.openDeviceSettings()

        compose.searchSettings("Beep")
        compose.clickSetting("Beep")
        // The key the incoming-order path reads before it beeps.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("pref_key_beep", false))

        compose.searchSettings("Default view")
        compose.clickSetting("Default view")
        // Restricting the match to the dialog picks the list option and not any other Grouped
        // items text on screen.
        compose.onNode(hasText("Grouped items") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        compose.pressBack()
        // Back must finish the settings screen; the display's fragment is checked only after
        // backToDisplay.
        assertTrue(settings.activity.isFinishing)

        compose.backToDisplay(settings)
        compose.waitOnMain {
            compose.activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ComposeGroupedItemsViewFragment
        }
    }

    @Test
    fun refreshIntervalIsSavedAndShownOnReturn() {
        val settings = compose.openDeviceSettings()
        compose.searchSettings("Refresh")
        compose.clickSetting("Refresh time")
        val refresh = launchedFrom(settings.activity, RefreshTimeConfigActivity::class.java)
        compose.waitForIdle()

        // The slider is matched by its state, value 1 in the range 1 to 60, so it must start at 1;
        // SetProgress then moves it to 20.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 1f..60f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        compose.onNodeWithText("Save").performClick()
        compose.waitOnMain { refresh.activity.isFinishing }
        // Handing the result back is what lets the settings screen update its summary to 20
        // seconds.
        refresh.returnResultTo(settings.activity)

        compose.waitOnMain { compose.isShown("20 seconds") }
        assertEquals(20, SettingsManager(host.app).refreshTimeSeconds)
    }

    @Test
    fun aWrongPasswordShowsIncorrectPasswordAndClearsNothing() {
        val settings = compose.openDeviceSettings()
        compose.searchSettings("Clear")
        compose.clickSetting("Clear all data")
        // 1234 is typed as the password; the test expects it refused, the settings screen still
        // open and the licence still DEMO.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("1234")
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()

        assertTrue(compose.isShown("Incorrect password"))
        assertFalse(settings.activity.isFinishing)
        assertEquals("DEMO", host.app.license)
    }
}
