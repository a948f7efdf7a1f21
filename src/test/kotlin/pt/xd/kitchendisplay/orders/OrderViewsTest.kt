package pt.xd.kitchendisplay.orders

import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils

/** The orders in the repository on each view; completing and reopening them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class OrderViewsTest {
    private val display = OrdersOnDisplay()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    /** What the display hands to the server and its peers: "channel orderId status operation". */
    private val sent = CopyOnWriteArrayList<String>()

    @Before
    fun listen() {
        NetworkNotificationUtils.outboundDeliverableListener = { operation, order, _, channel ->
            sent += "$channel ${order.orderId} ${order.status} $operation"
        }
    }

    @After
    fun stopListening() {
        NetworkNotificationUtils.outboundDeliverableListener = null
    }

    @Test
    fun everyViewShowsTheOrders() {
        for (view in listOf(0, 1, 2, 3, 4, 5, 10, 11)) {
            compose.showView(view)
            // Views 1 and 5 list articles; the others draw one card per order with its table.
            val texts = if (view == 1 || view == 5) {
                listOf("Burger", "Vegetable soup", "Chocolate cake", "Lemonade")
            } else {
                listOf("Table 5", "Table 22", "2 x Burger", "1 x Vegetable soup", "1 x Chocolate cake", "2 x Lemonade")
            }
            texts.forEach { compose.awaitShown(it, "view $view") }
        }
    }

    @Test
    fun longPressCompletesAnOrderAndHandsItToServerAndPeers() {
        compose.showView(0)

        compose.onNodeWithText("Table 5").performTouchInput { longClick() }

        compose.awaitGone("Table 5")
        compose.awaitShown("Table 22")
        compose.waitOnMain { display.repository.archivedOrders.value.any { it.orderId == 101 && it.status == 1 } }
        assertTrue(display.repository.receivedOrders.value.none { it.orderId == 101 })
        compose.waitOnMain { "SMART_CONNECT 101 1 Update" in sent && "LAN_PEER 101 1 Update" in sent }
    }

    @Test
    fun completedOrderReopensFromTheSplitView() {
        compose.showView(2)
        compose.onNodeWithText("Table 5").performTouchInput { longClick() }
        compose.waitOnMain { display.repository.archivedOrders.value.any { it.orderId == 101 } }
        // The completion is over once it has been handed on; until then the active card may still show.
        compose.waitOnMain { "LAN_PEER 101 1 Update" in sent }
        // The completed card stands in the completed column; a long press reopens it.
        compose.awaitShown("Table 5")

        compose.onNodeWithText("Table 5").performTouchInput { longClick() }

        compose.awaitScreen("101 active again") { display.repository.receivedOrders.value.any { it.orderId == 101 && it.status == 0 } }
        compose.awaitScreen("101 out of the archive") { display.repository.archivedOrders.value.none { it.orderId == 101 } }
        compose.awaitShown("2 x Burger")
    }
}
