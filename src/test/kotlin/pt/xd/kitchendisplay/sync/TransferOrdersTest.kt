package pt.xd.kitchendisplay.sync

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.network.PosServerProcess
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

/** An order the server transfers to another table waits for the cook's confirmation, which the server is told. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
@OptIn(ExperimentalTestApi::class)
class TransferOrdersTest {
    private val display = DisplayBehindLicence()
    // The card's Confirm resumes on the composition's dispatcher after its IO work, which is the main
    // thread in the app; the rule's default (unconfined) would resume it on the IO thread instead.
    private val compose = createAndroidComposeRule(StartActivity::class.java, StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun aTransferredOrderIsConfirmedOnItsCardAndTheServerIsTold() {
        val sent = PosServerProcess.ordersFile(101)
        display.pos.command("send ${sent.path}")
        compose.waitOnMain { compose.isShown("Table 5") }

        // The same lines moved from table 5 to table 9.
        val moved = JsonParser.parseString(sent.readText()).asJsonArray
        moved[0].asJsonObject.apply {
            addProperty("TableNumber", 9)
            addProperty("TableDescription", "Table 9")
            addProperty("SourceTable", 5)
            addProperty("Status", 2)
        }
        val transfer = File.createTempFile("transfer", ".json").apply { writeText(moved.toString()); deleteOnExit() }
        display.pos.command("update ${transfer.path}")
        compose.waitOnMain { compose.isShown("Table 9") && compose.isShown("Confirm") }

        compose.onNodeWithText("Confirm").performClick()

        compose.waitOnMain { !compose.isShown("Confirm") }
        compose.waitOnMain { confirmations().isNotEmpty() }
        val confirmation = confirmations().last()
        assertEquals(5, confirmation["SourceTable"].asInt)
        assertEquals(9, confirmation["TableNumber"].asInt)
    }

    /** What the display sent the server as the cook's confirmation of a transfer (EventType 9). */
    private fun confirmations() =
        display.pos.entries("SyncMessage").map { it["object"].asJsonObject }
            .filter { it["OrderId"].asInt == 101 && it["EventType"]?.asInt == 9 }
}
