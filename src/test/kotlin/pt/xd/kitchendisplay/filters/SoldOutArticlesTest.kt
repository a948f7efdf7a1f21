/*
 * Runs the display behind the licence with its POS server process. It seeds the local item
 * catalogue from the server's stub file and has the server send orders 101 and 102. One test marks
 * the burger sold out and then available again from the drawer's list. It checks both the
 * POSTMOBILEITEM entries the server records and the number of unavailable badges on the cards. The
 * other test pushes an item update through the server and expects one badge.
 */
package pt.xd.kitchendisplay.filters

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasAnyDescendant
import com.google.gson.Gson
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.sync.DisplayBehindLicence
import pt.xd.kitchendisplay.network.PosServerProcess
import pt.xd.kitchendisplay.sync.waitOnMain
import pt.xd.xdmapi.entities.MobileKitchenItem

/** Sold-out articles from the drawer reach the POS server and the cards; the server's item updates do too. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SoldOutArticlesTest {
    private val display = DisplayBehindLicence()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    private fun showOrderWithKitchenItems() {
        // The catalogue is stored before the orders are sent, so the cards have items to match
        // against. A read or parse failure fails the test here.
        val items = File("stubs/pos-server/data/kitchen-items.json").reader().use { Gson().fromJson(it, Array<MobileKitchenItem>::class.java) }
        items.forEach { OfflineDataProvider(display.app).insertItemFullObject(it) }
        display.pos.command("send ${PosServerProcess.ordersFile(101, 102).path}")
        compose.waitOnMain { compose.isShown("Burger") && compose.isShown("Lemonade") }
    }

    /**
     * Searched in the unmerged tree, so badges inside a card whose semantics are merged are still
     * found and counted one by one.
     */
    private fun itemUnavailableBadges() =
        compose.onAllNodesWithContentDescription("Item unavailable", useUnmergedTree = true).fetchSemanticsNodes().size

    /**
     * Each recorded POSTMOBILEITEM entry carries the posted item as a JSON object under "item".
     */
    private fun postedItems() = display.pos.entries("POSTMOBILEITEM").map { it["item"].asJsonObject }

    @Test
    fun markingAnArticleSoldOutAndAvailableReachesTheServerAndTheCards() {
        showOrderWithKitchenItems()

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Interface"))).performScrollToNode(hasText("Sold out articles"))
        compose.onNodeWithText("Sold out articles").performClick()
        compose.waitOnMain { compose.isShown("Vegetable soup") }
        // Restricted to the clickable Mark sold out node that has a Burger sibling, because each
        // article row has its own button.
        compose.onNode(hasText("Mark sold out") and hasClickAction() and hasAnySibling(hasText("Burger"))).performClick()
        compose.onNodeWithText("3 hours").performClick()

        // Polls until the server has recorded a post for the item with id 101; the badge is
        // checked separately afterwards.
        compose.waitOnMain { postedItems().any { it["id"].asString == "101" } }
        compose.waitOnMain { itemUnavailableBadges() == 1 }

        compose.onNode(hasText("Mark available") and hasClickAction()).performClick()
        // Two posts in all: the sold-out one and the available one. The badge count then drops
        // back to zero.
        compose.waitOnMain { postedItems().size == 2 }
        compose.waitOnMain { itemUnavailableBadges() == 0 }
    }

    @Test
    fun anItemUpdateFromTheServerShowsOnTheCards() {
        showOrderWithKitchenItems()
        // unavailableUntil is now plus 3,600,000 ms, one hour ahead, so the item is still
        // unavailable when the cards redraw.
        val lemonade = """[{"id": "103", "name": "Lemonade", "familyId": 11, "type": 0, "itemDatasheet": [],
            "restrictedAvailability": 1, "unavailableUntil": ${System.currentTimeMillis() + 3_600_000}}]"""
        // The update goes through a temp file because the server command takes a path. The file is
        // deleted when the JVM exits.
        val file = File.createTempFile("items", ".json").apply { writeText(lemonade); deleteOnExit() }

        display.pos.command("item ${file.path}")

        compose.waitOnMain { itemUnavailableBadges() == 1 }
    }
}
