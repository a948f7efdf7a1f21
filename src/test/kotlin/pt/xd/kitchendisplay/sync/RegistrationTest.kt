package pt.xd.kitchendisplay.sync

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.network.PosServerProcess
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

/**
 * The display announces itself (ADDMEKITCHEN over UDP to its server's ports 8988-8990) on start
 * and again from the reconnect button, carrying its licence and the resync cursor.
 */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    // The app announces to fixed ports: the stand-in hears them on 8989.
    private val display = DisplayBehindLicence(udpPort = 8989)
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    private fun announcements() = display.pos.entries("ADDMEKITCHEN")

    @Test
    fun announcesOnStartAndOnReconnectWithTheResyncCursor() {
        compose.waitOnMain { announcements().isNotEmpty() }
        val first = announcements().first()
        assertEquals("udp:8989", first["via"].asString)
        assertEquals("DEMO", first["serverIdentifier"].asJsonObject["LicenseIdentification"].asString)
        assertEquals("0", first["lastReceived"].asString)

        // The service's 15 s timer announces too, so counts only grow.
        val beforeReconnect = announcements().size
        compose.onNodeWithContentDescription("Reconnect").performClick()
        compose.waitOnMain { announcements().size > beforeReconnect }

        // A new configuration arms two reconciliation announcements; after them the cursor follows
        // the sequences the display has processed.
        val order = JsonParser.parseString(PosServerProcess.ordersFile(101).readText()).asJsonArray
        order[0].asJsonObject.addProperty("EventSequenceId", 7)
        val file = File.createTempFile("orders", ".json").apply { writeText(order.toString()); deleteOnExit() }
        display.pos.command("send ${file.path}")
        compose.waitOnMain { compose.isShown("Burger") }

        compose.onNodeWithContentDescription("Reconnect").performClick()
        compose.waitOnMain { announcements().any { it["lastReceived"].asString == "7" } }
    }
}
