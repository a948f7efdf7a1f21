/*
 * Drives demo mode end to end on an unlicensed display. Accepting the first-run prompt starts
 * DemoServerService, whose orders (ids 2000 and up) reach the orders repository and the screen
 * while the licence reads "DEMO". Turning the settings switch off stops the service and removes
 * those orders and the licence. The host rule is outer, so the app is prepared before
 * StartActivity launches. Robolectric only records started services, so the test builds and starts
 * the service from the recorded intent itself.
 */
package pt.xd.kitchendisplay.demo

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pt.xd.kitchendisplay.di.DemoTeardownEntryPoint
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.service.DemoServerService
import pt.xd.kitchendisplay.settings.DisplayHostRule
import pt.xd.kitchendisplay.settings.backToDisplay
import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.settings.openDeviceSettings
import pt.xd.kitchendisplay.settings.pressBack
import pt.xd.kitchendisplay.settings.searchSettings
import pt.xd.kitchendisplay.settings.clickSetting
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.utils.DemoModeManager

/** Demo mode: on from the first-run prompt, off from the settings switch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class DemoModeTest {
    @get:Rule(order = 0)
    val host = DisplayHostRule(licensed = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun thePromptStartsDemoOrdersAndTheSwitchTakesThemAway() {
        val app = host.app
        // Reads the repository from the app's Hilt component so the received orders can be checked
        // directly.
        val orders = EntryPointAccessors.fromApplication(app, DemoTeardownEntryPoint::class.java).ordersRepository()
        // Waiting for the AlertDialog lets startup reach the prompt before its positive button is
        // pressed.
        compose.waitOnMain { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()

        val started = shadowOf(app).nextStartedService
        assertEquals(DemoServerService::class.java.name, started.component?.className)
        // The recorded intent is handed to a service built here, since Robolectric does not run
        // it.
        val service = Robolectric.buildService(DemoServerService::class.java, started).create().startCommand(0, 1)
        compose.waitOnMain { orders.receivedOrders.value.any { it.orderId >= 2000 } }
        // The table text of the first demo order is what the screen must show now and drop later.
        val table = orders.receivedOrders.value.first { it.orderId >= 2000 }.getTableDescription()
        compose.waitOnMain { compose.isShown(table) }
        assertEquals("DEMO", app.license)

        val settings = compose.openDeviceSettings()
        compose.searchSettings("Demo")
        compose.clickSetting("Demo mode")
        compose.waitOnMain { !DemoModeManager.isDemoMode(app) }
        // The teardown finishes off the main thread; the service is stopped last.
        val stopped = mutableListOf<String?>()
        // nextStoppedService pops one record per call, so each pass drains all records into
        // stopped and the check covers every stop seen so far, in whatever order the teardown made
        // them.
        compose.waitOnMain {
            generateSequence { shadowOf(app).nextStoppedService }.mapTo(stopped) { it.component?.className }
            DemoServerService::class.java.name in stopped
        }
        // The service built by the test is destroyed by the test once the teardown has stopped it.
        service.destroy()
        compose.pressBack()
        compose.backToDisplay(settings)

        // Demo orders leave the repository first, then their table leaves the screen.
        compose.waitOnMain { orders.receivedOrders.value.none { it.orderId >= 2000 } }
        compose.waitOnMain { !compose.isShown(table) }
        // The licence is empty again once demo mode is off.
        assertFalse(app.license.isNotEmpty())
    }
}
