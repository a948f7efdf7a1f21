/*
 * Seeds the board zones from the server's stub file and has the server send orders for tables 5
 * and 22. It then changes the zone filter through the dialog several times. saveZones reads each
 * zone's checkbox and clicks only the boxes whose state differs from the wanted set, so it works
 * from whatever the dialog shows. Each save is checked to hide or bring back table 5. A final save
 * with nothing checked must still let a new order in.
 */
package pt.xd.kitchendisplay.filters

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.network.PosServerProcess
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.sync.DisplayBehindLicence
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.xdmapi.entities.MobileBoardZone

/** The zones dialog (the POS stand-in's Room, Terrace and Takeaway) saved from the filter screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ZonesDialogTest {
    private val display = DisplayBehindLicence()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    /** Opens the zones dialog, leaves checked the zones [checked] names, and saves. */
    private fun saveZones(vararg checked: String) {
        compose.inFilterScreen { compose.onNode(hasText("Zones") and hasClickAction()).performClick() }
        compose.waitOnMain { compose.isShown("Filter Zones") && compose.isShown("Takeaway") }
        listOf("Room", "Terrace", "Takeaway").forEach { zone ->
            val box = compose.checkboxBeside(zone)
            // The ToggleableState is read from the semantics node, so On is compared directly
            // rather than inferred from text.
            val on = box.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On
            // A box is clicked only when its state and membership differ. Example: Room on but not
            // listed gives true != false, so it is clicked; Terrace on and listed gives true !=
            // true, so it is left as is.
            if (on != zone in checked) box.performClick()
        }
        compose.onNodeWithText("Save").performClick()
        // Waits for the dialog title to go, so the next step starts from the filter screen and not
        // from inside the dialog.
        compose.waitOnMain { !compose.isShown("Filter Zones") }
    }

    @Test
    fun eachSaveAppliesAtOnceAndNoZoneCheckedLetsEveryNewOrderIn() {
        val zones = File("stubs/pos-server/data/zones.json").reader().use { Gson().fromJson(it, Array<MobileBoardZone>::class.java) }
        zones.forEach(OfflineDataProvider(display.app)::insertBoardZone)
        display.pos.command("send ${PosServerProcess.ordersFile(101, 102).path}")
        compose.waitOnMain { compose.isShown("Table 5") && compose.isShown("Table 22") }

        // Three rounds show that every save takes effect, not only the first one.
        repeat(3) {
            // Leaving Room out hides table 5's order, which the next line waits for.
            saveZones("Terrace", "Takeaway")
            compose.waitOnMain { !compose.isShown("Table 5") }
            // Checking all three zones brings table 5 back.
            saveZones("Room", "Terrace", "Takeaway")
            // The save callback has run: the activity holds the selection just stored, not the one before.
            check(compose.activity.currentFilterCriteria == null) { "${compose.activity.currentFilterCriteria}" }
            compose.waitOnMain { compose.isShown("Table 5") }
        }

        // No zone checked, then a new order of the POS: 103 on table 6 (Room).
        saveZones()
        // Order 101's file is reused with its id, table number and description changed. This makes
        // order 103 on table 6, an order the filter has not yet seen.
        val order = JsonParser.parseString(PosServerProcess.ordersFile(101).readText()).asJsonArray
        order[0].asJsonObject.apply { addProperty("OrderId", 103); addProperty("TableNumber", 6); addProperty("TableDescription", "Table 6") }
        val file = File.createTempFile("order", ".json").apply { writeText(order.toString()); deleteOnExit() }
        display.pos.command("send ${file.path}")
        // Table 6 appearing shows that a save with no zone checked lets new orders through.
        compose.waitOnMain { compose.isShown("Table 6") }
    }
}
