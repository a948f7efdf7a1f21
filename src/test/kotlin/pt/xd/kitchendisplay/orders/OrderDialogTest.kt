/*
 * Exercises the order dialog opened from a card in the standard view on a 1280x800 dp screen. It
 * covers finishing items, selecting all, choosing a responsible cook, item details and modifier
 * text colours. The outer OrdersOnDisplay rule supplies the stored reference data and the orders
 * from orders(), which adds one line to each sample order, before the compose rule launches
 * StartActivity. OrderDialogHost opens the dialog from a card, taps its controls and hands its
 * result back to StartActivity. Each test then checks the cards on screen and the repository's
 * received and archived orders.
 */
package pt.xd.kitchendisplay.orders

import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.content.IntentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.modifierstyle.ConditionType
import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleCondition
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStylePreferencesManager
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleProductTypes
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * The order dialog opened from a card of the standard view, with the POS
 * stand-in's reference data (cooks, kitchen items) stored. Order 101 also has 1 x Fries; order 102
 * has 2 x Extra ice, a modifier of its lemonade.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class OrderDialogTest {
    private val display = OrdersOnDisplay(referenceData = true, orders = ::orders)
    private val compose = createAndroidComposeRule<StartActivity>()
    private val dialog = OrderDialogHost(compose)

    /**
     * OrdersOnDisplay is outer, so its setup runs before StartActivity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun tappingACardOpensTheDialogAndFinishingTwoItemsUpdatesTheCard() {
        compose.showView(0)
        dialog.openFrom("Table 5")
        // The card showing Table 5 must open the dialog for order 101, read from the request
        // intent's ORDER extra.
        assertEquals(101, IntentCompat.getSerializableExtra(dialog.intent, "ORDER", MobileKitchenOrder::class.java)?.orderId)

        dialog.tap("2 x Burger", "1 x Fries")
        // Finish closes the dialog with the two ticked lines. The card should keep only the soup,
        // while burger and fries appear in order 101's archived copies.
        dialog.close("Finish")

        compose.awaitGone("1 x Fries")
        compose.awaitGone("2 x Burger")
        compose.awaitShown("1 x Vegetable soup")
        compose.waitOnMain {
            display.repository.receivedOrders.value.single { it.orderId == 101 }.content!!.map { it.itemDescription } == listOf("Vegetable soup")
        }
        val archived = display.repository.archivedOrders.value.filter { it.orderId == 101 }.flatMap { it.content.orEmpty() }
        assertEquals(setOf("Burger", "Fries"), archived.map { it.itemDescription }.toSet())
    }

    @Test
    fun selectAllFinishesTheWholeOrder() {
        compose.showView(0)
        dialog.openFrom("Table 22")

        // Select all closes the dialog by itself, so it goes through close() rather than tap().
        // Order 102 must then leave the received orders and be archived with status 1.
        dialog.close("Select all")

        compose.awaitGone("Table 22")
        compose.awaitShown("Table 5")
        compose.waitOnMain {
            display.repository.receivedOrders.value.none { it.orderId == 102 } &&
                display.repository.archivedOrders.value.any { it.orderId == 102 && it.status == 1 }
        }
    }

    @Test
    fun theCookChosenInTheDialogShowsOnTheCard() {
        compose.showView(0)
        compose.awaitShown("Ana Costa") // order 101's waiter, before a cook is chosen
        dialog.openFrom("Table 5")

        dialog.tap("Select responsible cook")
        // The cook list and its CONFIRM button are looked up over the whole screen, not through
        // the dialog matcher that tap uses.
        compose.onNodeWithText("2 - Rui Matos").performClick()
        compose.onNodeWithText("CONFIRM").performClick()
        compose.awaitShown("Responsible cook: 2 - Rui Matos")
        dialog.close("Back")

        compose.awaitGone("Ana Costa")
        // Order 102's waiter and order 101's cook.
        compose.awaitScreen("Rui Matos on both cards") {
            compose.onAllNodesWithText("Rui Matos", substring = true).fetchSemanticsNodes().size == 2
        }
        compose.waitOnMain {
            // The chosen cook is checked on every line of order 101.
            display.repository.receivedOrders.value.single { it.orderId == 101 }.content!!.all { it.responsibleCookId == 2 }
        }
    }

    @Test
    fun itemDetailsShowIngredientsAndPreparationFromTheDatabase() {
        compose.showView(0)
        dialog.openFrom("Table 5")

        dialog.tapDescribed("Item details") // the first line: the burger

        compose.awaitShown("Ingredients")
        compose.awaitShown("Beef patty")
        compose.awaitShown("Bun")
        compose.awaitShown("Grill the patty 4 minutes a side; toast the bun.")
    }

    @Test
    fun modifierStylesColourModifierTextOnCardsAndInTheDialog() {
        ModifierStylePreferencesManager.saveRules(
            display.app,
            listOf(ModifierStyleRule(name = "Ice", colorHex = "#FF0000", conditions = listOf(
                // Exact: it matches the item's name, not the card's "2 x Extra ice".
                ModifierStyleCondition(type = ConditionType.KEYWORD, text = "Extra ice", matchType = MatchType.EXACT)),
                // The modifier takes the type of its lemonade, a Normal (0) article.
                productTypeIds = listOf(ModifierStyleProductTypes.ItemType.Normal)))
        )
        compose.showView(0)
        compose.awaitShown("2 x Extra ice")
        // Exactly one node with this text is expected on the cards, and it must be drawn red.
        assertEquals(listOf(Color.Red), textColours("2 x Extra ice"))
        assertTrue("the article itself keeps its colour", Color.Red !in textColours("2 x Lemonade"))

        dialog.openFrom("Table 22")

        // With the dialog over it, only the dialog's window is on screen.
        compose.awaitScreen("the modifier in the dialog") { textColours("2 x Extra ice").isNotEmpty() }
        assertEquals(listOf(Color.Red), textColours("2 x Extra ice"))
    }

    /**
     * Reads each matching node's drawn colour by running its GetTextLayoutResult action, which
     * fills the list with the laid-out text. The layout's style carries the colour. The unmerged
     * tree is used so the inner text nodes are found rather than the merged card.
     */
    private fun textColours(text: String): List<Color> =
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().map { node ->
            val layout = mutableListOf<TextLayoutResult>()
            node.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            layout.first().layoutInput.style.color
        }

    private fun orders(): List<MobileKitchenOrder> = TestFixtures.sampleOrders().onEach { order ->
        val content = order.content!!
        if (order.orderId == 101) content += line(content.last(), id = 5, parentId = 0, description = "Fries", quantity = 1.0)
        if (order.orderId == 102) content += line(content.last(), id = 6, parentId = 4, description = "Extra ice", quantity = 2.0)
    }

    private fun line(like: MobileKitchenOrderContent, id: Int, parentId: Int, description: String, quantity: Double) =
        like.clone().apply {
            this.id = id
            this.parentId = parentId
            itemKeyId = "${100 + id}"
            itemDescription = description
            this.quantity = quantity
            // Key and guid derive from id: id 5 gives itemKeyId "105" and a guid ending in
            // 000000000105, so each added line differs from the line it was cloned from.
            guid = "5b0c7f0e-3a51-4a8e-9f7e-000000000${100 + id}"
        }
}
