/*
 * Picks a production area from the device settings and checks two things: it replaces the
 * display's own printer choice, and printer management then shows the area's printers. The seed
 * stores areas and printers from the pos-server data files, together with an earlier printer list,
 * so choosing an area asks to overwrite. The printer choice is read straight from the encrypted
 * preferences as a JSON list of booleans, one per printer position.
 */
package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.utils.SecurePreferences

/** Production area and printers from the application settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ProductionAreaTest {
    /**
     * List(20) { it == 1 } holds twenty flags with only index 1 true, which differs from the
     * Kitchen pattern asserted later, so a kept old list fails.
     */
    @get:Rule(order = 0)
    val host = DisplayHostRule(seed = { app ->
        standInAreasStored(app)
        // A display already set up by hand: its own printer choice.
        SecurePreferences.getEncryptedPreferences(app).edit()
            .putString("printers", Gson().toJson(List(20) { it == 1 })).commit()
    })

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun theDefaultAreaOverwritesThePrintersThatPrinterManagementThenShows() {
        val settings = compose.openDeviceSettings()
        compose.searchSettings("Production")
        compose.clickSetting("Production area")
        // Waits for the Kitchen option to appear in the area dialog before clicking it.
        compose.waitOnMain { compose.onAllNodes(hasText("Kitchen") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Kitchen") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Overwrite").performClick()
        compose.waitOnMain { host.app.getCurrentAreaId() == 1 }
        // The Kitchen area prints on printers 1 and 3.
        val printers = SecurePreferences.getEncryptedPreferences(host.app).getString("printers", null)
        // Printers 1 and 3 map to indexes 0 and 2, so the first three flags are true, false, true;
        // the index 1 flag from the seed is cleared.
        assertEquals(listOf(true, false, true), Gson().fromJson(printers, Array<Boolean>::class.java).take(3))

        compose.searchSettings("printers")
        compose.clickSetting("Manage printers")
        // The printer dialog is expected on the display only after the settings screen's result
        // has been handed back to it.
        compose.backToDisplay(settings)
        compose.waitOnMain { compose.onAllNodes(hasText("Printer 3") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    }
}
