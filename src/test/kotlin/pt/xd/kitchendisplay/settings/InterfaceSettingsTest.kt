/*
 * Drives the interface settings screen from the running display, under Robolectric at a 1280×800
 * size, and checks that each toggled setting is stored and then changes what the display shows.
 * The host rule seeds the sample orders before the activity rule starts StartActivity, so the card
 * for "Ana Costa" is on screen at the start. Each round opens the drawer and brings up the
 * settings activity with the display stopped behind it. It then changes a setting, asserts it
 * through SettingsManager, and hands the screen's result back before the display resumes.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.client.ClientModeNormalViewFragment
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeInterfaceSettingsActivity
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/** The interface settings screen, opened from the drawer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class InterfaceSettingsTest {
    /**
     * Order 0 seeds the repository and binds the SyncService before the order 1 rule launches
     * StartActivity.
     */
    @get:Rule(order = 0)
    val host = DisplayHostRule(seed = ::sampleOrdersKept)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun cardFieldsChangeOnTheRunningCardsAndClientModeShowsTheClientView() {
        compose.waitOnMain { compose.isShown("Ana Costa") }
        compose.drawerItem("Interface")
        var screen = compose.screenFromDisplay(ComposeInterfaceSettingsActivity::class.java)
        compose.clickSetting("Show employee")
        assertFalse(SettingsManager(host.app).showEmployee)
        compose.pressBack()
        compose.backToDisplay(screen)
        // The name leaving the card shows that the running display applied the stored change
        // without being restarted.
        compose.waitOnMain { !compose.isShown("Ana Costa") }

        compose.drawerItem("Interface")
        screen = compose.screenFromDisplay(ComposeInterfaceSettingsActivity::class.java)
        compose.clickSetting("Client mode")
        // The dialog ancestor limits the match to the option in the client mode chooser rather
        // than any other "Normal" text.
        compose.onNode(hasText("Normal") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertTrue(SettingsManager(host.app).isClientModeActive)
        compose.pressBack()
        // Back on the display: it follows the navigation the screen left pending.
        compose.backToDisplay(screen)
        compose.waitOnMain {
            compose.activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ClientModeNormalViewFragment
        }
    }
}
