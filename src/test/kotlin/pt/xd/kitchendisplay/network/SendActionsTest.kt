/*
 * Checks that actions taken on the display are sent to the POS server process and, while it is
 * down, kept in the pending-operations queue until it returns. Setup starts the server, binds a
 * Robolectric-built SyncService, saves the demo configuration for the server's port and adds the
 * sample orders to the orders repository, all before StartActivity launches. Results are read from
 * the server's log: Update SyncMessages for order 101's completion and POSTMOBILEITEM entries for
 * availability changes.
 */
package pt.xd.kitchendisplay.network

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.OrdersRepositoryEntryPoint
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.ItemAvailabilityUtils

/**
 * Local actions reach the POS server; sends that fail are queued and
 * replayed once the server is back.
 */
@RunWith(RobolectricTestRunner::class)
class SendActionsTest {
    private lateinit var pos: PosServerProcess
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<StartActivity>()

    /** The display behind the licence with the stand-in as its server, orders 101 and 102 restored at start. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            pos = PosServerProcess()
            val service = Robolectric.buildService(SyncService::class.java).get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, SyncService::class.java), service.onBind(Intent())
            )
            TestFixtures.saveDemoConfiguration(app, pos.port)
            val orders = EntryPointAccessors.fromApplication(app, OrdersRepositoryEntryPoint::class.java).ordersRepository()
            // runBlocking makes the orders stored before the compose rule launches StartActivity.
            runBlocking { TestFixtures.sampleOrders().forEach { orders.addOrder(it) } }
        }
        override fun after() {
            pos.close()
        }
    }).around(compose)

    @Test
    fun completingAnOrderReachesTheServerAsAnUpdate() {
        completeOrder101()

        compose.waitOnMain { completionOf101() != null }
        assertEquals(1, completionOf101()!!["Status"].asInt)
    }

    @Test
    fun markingAnArticleSoldOutReachesTheServer() {
        ItemAvailabilityUtils.changeItemAvailability(compose.activity, "101", 1)

        compose.waitOnMain { pos.entries("POSTMOBILEITEM").isNotEmpty() }
        val item = pos.entries("POSTMOBILEITEM").single()["item"].asJsonObject
        assertEquals("101", item["id"].asString)
        // unavailableUntil must lie after the current time, so the article is sent with an end
        // time in the future.
        assertTrue(item["unavailableUntil"].asLong > System.currentTimeMillis())
    }

    @Test
    fun sendsMadeWhileTheServerIsDownAreQueuedAndReplayedWhenItIsBack() {
        // Stopping keeps the process's ports and log file, so the sends below fail now. The later
        // start brings the server back at the same address, with both runs written to one log.
        pos.stop()
        completeOrder101()
        ItemAvailabilityUtils.changeItemAvailability(compose.activity, "101", 0)
        val queue = compose.activity.pendingOperationsRepository
        // Waits until both failed sends sit in the queue, identified by operation type. Comparing
        // sets ignores their order.
        compose.waitOnMain(30_000) {
            queue.pendingOperations.value.map { it.operationType }.toSet() == setOf("Update", "ItemAvailability")
        }

        pos.start()

        // An empty queue means every queued operation was replayed. The asserts that follow check
        // that the server received them.
        compose.waitOnMain(60_000) { queue.pendingOperations.value.isEmpty() }
        assertEquals(1, completionOf101()!!["Status"].asInt)
        // single() requires that the queued article change reached the server exactly once.
        assertEquals("101", pos.entries("POSTMOBILEITEM").single()["item"].asJsonObject["id"].asString)
    }

    private fun completeOrder101() {
        // Waits for the Burger text before long-clicking the first node containing it, which is
        // how order 101 gets completed here.
        compose.waitOnMain { compose.isShown("Burger") }
        compose.onAllNodesWithText("Burger", substring = true).onFirst().performTouchInput { longClick() }
    }

    /**
     * Returns the last Update object logged for order 101, or null while none has arrived; the
     * waits poll on that null.
     */
    private fun completionOf101(): JsonObject? =
        pos.entries("SyncMessage").filter { it["operation"].asString == "Update" }
            .map { it["object"].asJsonObject }.lastOrNull { it["OrderId"].asInt == 101 }
}
