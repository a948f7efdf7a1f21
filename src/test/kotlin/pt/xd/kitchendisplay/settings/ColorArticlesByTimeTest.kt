/*
 * Opens the colour-by-time screen through the application settings, edits the first colour card's
 * hex value in its dialog and changes the warning and critical minute fields. It then reads what
 * SettingsManager holds after Save, or while input is refused. Fields are found by their current
 * text, so each one is cleared and refilled before the next is touched.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ColorArticlesByTimeActivity
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/** Colour articles by time, opened from the application settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ColorArticlesByTimeTest {
    @get:Rule(order = 0)
    val host = DisplayHostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    private fun openScreen(): Launched<ColorArticlesByTimeActivity> {
        val settings = compose.openDeviceSettings()
        compose.searchSettings("Color")
        compose.clickSetting("Color articles by time")
        return launchedFrom(settings.activity, ColorArticlesByTimeActivity::class.java).also { compose.waitForIdle() }
    }

    /** A colour card's swatch: clickable, with no text, no description and no role. */
    private val swatch = hasClickAction() and !hasText("", substring = true) and
        /**
         * Every text contains the empty string, so the negated substring matchers drop any node
         * with a text or description, and the role check drops nodes that declare a role.
         */
        !hasContentDescription("", substring = true) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)

    /** The minutes field of the colour card whose threshold now reads [value]. */
    private fun threshold(value: String) = compose.onNode(hasSetTextAction() and hasText(value))

    @Test
    fun hexColourAndThresholdsAreSaved() {
        val screen = openScreen()
        // The first swatch is the green card's.
        compose.onAllNodes(swatch)[0].performClick()
        compose.waitForIdle()
        val hex = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        hex.performTextClearance()
        // The hex typed here is what colorArticlesGreen must hold after Save.
        hex.performTextInput("#FF0000")
        compose.waitForIdle()
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForIdle()

        // Clearing 5 and typing 7 into the now empty field sets the warning threshold; 15 to 20
        // does the same for the critical one.
        threshold("5").performTextClearance()
        threshold("").performTextInput("7")
        threshold("15").performTextClearance()
        threshold("").performTextInput("20")
        compose.waitForIdle()
        compose.onNodeWithText("Save").performClick()
        compose.waitOnMain { screen.activity.isFinishing }

        val settings = SettingsManager(host.app)
        // 0xFFFF0000 does not fit an Int, so it is a Long; toInt() keeps its low 32 bits, the same
        // value as #FF0000 with full alpha.
        assertEquals(0xFFFF0000.toInt(), settings.colorArticlesGreen.toInt())
        assertEquals(7, settings.timeThresholdWarning)
        assertEquals(20, settings.timeThresholdCritical)
    }

    @Test
    fun hexInputRefusesWhiteAndBlackAndThresholdsMustRise() {
        openScreen()
        compose.onAllNodes(swatch)[0].performClick()
        compose.waitForIdle()
        val hex = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // Each refused colour must show the message and disable Confirm.
        for (refused in listOf("#FFFFFF", "#000000")) {
            hex.performTextClearance()
            hex.performTextInput(refused)
            compose.waitForIdle()
            compose.onNodeWithText("White and black can't be used").assertExists()
            compose.onNodeWithText("Confirm").assertIsNotEnabled()
        }
        hex.performTextClearance()
        hex.performTextInput("#FF0000")
        compose.waitForIdle()
        compose.onNodeWithText("Confirm").assertIsEnabled()
        // Cancel is matched inside the dialog to close it.
        compose.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()

        // The warning minutes must stay below the critical ones.
        threshold("5").performTextClearance()
        // 15 equals the critical threshold, so the warning is refused: the message appears, Save
        // is disabled and the stored warning stays 5.
        threshold("").performTextInput("15")
        compose.waitForIdle()
        compose.onNodeWithText("Must be greater than 15").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        assertEquals(5, SettingsManager(host.app).timeThresholdWarning)
    }
}
