/*
 * Has the POS server process send order 101, waits for its card, then has the server issue a
 * completion as another display would. The test then waits until the repository has moved 101 from
 * received to archived and the card is gone, and checks the archived quantity of each line.
 * DisplayBehindLicence is the outer rule, so the server and SyncService are running before
 * StartActivity starts.
 */
package pt.xd.kitchendisplay.sync

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.network.PosServerProcess
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

/** What another display does to an order (here: completing it) is applied on this one. */
@RunWith(RobolectricTestRunner::class)
class PeerSyncTest {
    private val display = DisplayBehindLicence()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun orderCompletedOnAPeerDisplayIsCompletedHere() {
        val order = PosServerProcess.ordersFile(101)
        display.pos.command("send ${order.path}")
        compose.waitOnMain { compose.isShown("Burger") }

        display.pos.command("peer-complete ${order.path}")

        val repository = compose.activity.ordersRepository
        compose.waitOnMain {
            repository.receivedOrders.value.none { it.orderId == 101 } &&
                repository.archivedOrders.value.any { it.orderId == 101 }
        }
        compose.waitOnMain { !compose.isShown("Burger") }

        // Archived once: what was completed (Burger 2, Vegetable soup 1), not twice that.
        val guids = JsonParser.parseString(order.readText()).asJsonArray[0].asJsonObject["Content"].asJsonArray
            .map { it.asJsonObject["Guid"].asString }
        // Gives a late second archive time to land before quantities are read; a doubled
        // completion would show 4.0 and 2.0.
        Thread.sleep(500)
        compose.waitOnMain { true }
        // Reads the line GUIDs in file order, so the expected list follows the Burger, then
        // Vegetable soup order of the file.
        assertEquals(listOf(2.0, 1.0), guids.map { repository.completedQuantityForGuid(101, 5, it) })
    }
}
