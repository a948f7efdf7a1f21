/*
 * Turns on "Organize by preparation time" in the interface settings and checks that the lines of
 * an order sent afterwards are placed quickest first. This test uses DisplayBehindLicence, whose
 * pos process can send an orders file to the display. The RuleChain wraps the compose rule in that
 * resource, so the resource is set up before StartActivity starts and torn down after it.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.network.PosServerProcess
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeInterfaceSettingsActivity
import pt.xd.kitchendisplay.sync.DisplayBehindLicence

/** "Organize by preparation time", switched on in the interface settings, sorts the lines of incoming orders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class OrganizeByPreparationTimeTest {
    private val display = DisplayBehindLicence()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun theQuickestLineOfAnIncomingOrderComesFirst() {
        compose.drawerItem("Interface")
        val screen = compose.screenFromDisplay(ComposeInterfaceSettingsActivity::class.java)
        compose.clickSetting("Organize by preparation time")
        compose.pressBack()
        compose.backToDisplay(screen)

        // Order 101's lines arrive as Burger (preparation 12), Vegetable soup (preparation 5).
        display.pos.command("send ${PosServerProcess.ordersFile(101).path}")
        compose.waitOnMain { compose.isShown("2 x Burger") }
        // A smaller top in root coordinates means the soup line is drawn above the burger line, so
        // 5 sorts before 12.
        assertTrue(lineTop("1 x Vegetable soup") < lineTop("2 x Burger"))
    }

    /**
     * The unmerged tree gives the line's own text node, so the bounds are those of that line and
     * not of a merged card.
     */
    private fun lineTop(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).getUnclippedBoundsInRoot().top
}
