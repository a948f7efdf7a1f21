/*
 * Creates a modifier style rule, with a name and one keyword, through the editor reached from the
 * device settings. It then checks both the list on screen and the rules that
 * ModifierStylePreferencesManager loads. The name goes into the editor's text field, and the
 * keyword goes into the field inside the keyword dialog, where the dialog ancestor separates the
 * two.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStylePreferencesManager
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

/** The modifier style rules editor, shown in place of the application settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ModifierStylesTest {
    @get:Rule(order = 0)
    val host = DisplayHostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun aNewRuleWithAKeywordIsStoredAndListed() {
        compose.openDeviceSettings()
        compose.searchSettings("Modifier")
        compose.clickSetting("Modifier styles")
        compose.onNodeWithText("Add first rule").performClick()
        compose.waitForIdle()

        // At this step the name field is the only node that accepts text, so the unqualified match
        // is unique.
        compose.onNode(hasSetTextAction()).performTextInput("No salt")
        compose.onNodeWithText("Add keyword").performClick()
        compose.waitForIdle()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("salt")
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Save").performClick()
        // The keyword count is matched in the exact wording the list uses, so a count other than
        // one fails the wait.
        compose.waitOnMain { compose.isShown("No salt") && compose.isShown("1 palavra-chave") }

        // single() throws unless exactly one rule is stored, so a duplicated save also fails here.
        val rule = ModifierStylePreferencesManager.loadRules(host.app).single()
        assertEquals("No salt", rule.name)
        assertEquals(listOf("salt"), rule.conditions.map { it.text })
    }
}
