/*
 * Sets the ordering preference directly and records the timer mode. Once the display shows Ana
 * Costa, it opens the interface settings from the drawer. It then turns client mode on with the
 * Normal type and off again, reading SettingsManager after each change.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeInterfaceSettingsActivity
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/** Client mode switched on and off again in the interface settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ClientModeTest {
    @get:Rule(order = 0)
    val host = DisplayHostRule(seed = ::sampleOrdersKept)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun leavingClientModeGivesBackTheOrderingAndTimerTheCookHad() {
        val settings = SettingsManager(host.app)
        settings.orderByDeliveryTime = true
        // Recorded before client mode so that its restored value can be compared afterwards.
        val timerMode = settings.timerDisplayMode
        compose.waitOnMain { compose.isShown("Ana Costa") }
        compose.drawerItem("Interface")
        compose.screenFromDisplay(ComposeInterfaceSettingsActivity::class.java)
        compose.clickSetting("Client mode")
        compose.onNode(hasText("Normal") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        // Choosing Normal turns delivery-time ordering off while client mode is on.
        assertFalse(settings.orderByDeliveryTime)
        compose.clickSetting("Client mode")
        compose.waitForIdle()
        assertFalse(settings.isClientModeActive)
        // Switching client mode off brings back the ordering and the timer mode held before.
        assertTrue(settings.orderByDeliveryTime)
        assertEquals(timerMode, settings.timerDisplayMode)
    }
}
