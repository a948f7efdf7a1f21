/*
 * Drives StartActivity under Robolectric with sample orders, reference data and the step and
 * strikethrough settings, then checks each gesture or dialog button against the repository. Each
 * test picks a view with showView and acts by long press or through OrderDialogHost. It waits with
 * waitOnMain until the order's kdProductionStageId, status or struck items change, and only then
 * checks the text on screen. The helpers at the end read receivedOrders again on each call, so
 * every poll sees the latest list.
 */
package pt.xd.kitchendisplay.orders

import pt.xd.kitchendisplay.waitOnMain
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Production steps, with the POS
 * stand-in's Kitchen area (Pending 1, Preparing 2, Ready 3) and, in the standard view, step
 * behaviour with strikethrough on completion.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class OrderStepsTest {
    private val display = OrdersOnDisplay(referenceData = true) { settings ->
        settings.standardViewStepBehavior = true
        settings.strikethroughOnComplete = true
    }
    private val compose = createAndroidComposeRule<StartActivity>()
    private val dialog = OrderDialogHost(compose)

    /**
     * display is the outer rule, so its before() stores the orders and applies the settings before
     * compose launches the activity, which restores the orders at start.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun stepColumnsMoveAnOrderToTheNextAndPreviousStep() {
        compose.showView(3)
        compose.awaitShown("Table 5")

        compose.onNodeWithText("Table 5").performTouchInput { longClick() }
        // The wait is on the stage rather than on the text, because the card is on screen both
        // before and after the move from Pending (1) to Preparing (2).
        compose.waitOnMain { stageOf(101) == 2 }
        compose.awaitShown("Table 5")

        dialog.openFrom("Table 5")
        dialog.close("Previous step")
        compose.waitOnMain { stageOf(101) == 1 }
        compose.awaitShown("Table 5")
    }

    @Test
    fun dialogStepButtonsMoveTheOrderInTheStandardView() {
        compose.showView(0)
        // With step behaviour a tap on the header moves the order on; the body opens the dialog.
        dialog.openFrom("1 x Chocolate cake")
        dialog.close("Next step")
        compose.waitOnMain { stageOf(102) == 2 }

        dialog.openFrom("1 x Chocolate cake")
        dialog.close("Previous step")
        compose.waitOnMain { stageOf(102) == 1 }
        compose.awaitShown("2 x Lemonade")
    }

    @Test
    fun completedOrderReopensThroughTheReopenDialog() {
        compose.showView(4)
        dialog.openFrom("Table 5")
        dialog.close("Select all")
        // Select all completes the order rather than moving it to another step, so 101 ends up in
        // archivedOrders with status 1.
        compose.waitOnMain { display.repository.archivedOrders.value.any { it.orderId == 101 && it.status == 1 } }
        compose.awaitGone("Table 5")
        compose.onNode(isToggleable()).performClick() // show completed orders
        // The completed row comes last, below the work steps, once the completed orders are loaded.
        compose.waitOnMain {
            // performScrollToNode throws until the list holding the Preparing header has the
            // completed card, so each failed attempt becomes false and is tried again.
            runCatching {
                compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Preparing")))
                    .performScrollToNode(hasText("Table 5"))
            }.isSuccess
        }

        compose.onNodeWithText("Table 5").performTouchInput { longClick() }
        compose.waitOnMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The reopen prompt is a platform AlertDialog, not a Compose node, so it is reached
        // through ShadowDialog.
        val reopen = ShadowDialog.getLatestDialog() as AlertDialog
        reopen.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Reopening counts only when both hold: 101 is active again with status 0 and no copy is
        // left in the archive.
        compose.waitOnMain {
            display.repository.receivedOrders.value.any { it.orderId == 101 && it.status == 0 } &&
                display.repository.archivedOrders.value.none { it.orderId == 101 }
        }
        compose.awaitShown("2 x Burger")
    }

    @Test
    fun struckItemsAreRestoredFromTheDialog() {
        compose.showView(0)
        dialog.openFrom("2 x Burger")
        dialog.tap("1 x Vegetable soup")
        dialog.close("Next step")
        compose.waitOnMain { StrikethroughManager.struckItemsFor(order(101)).size == 1 }
        compose.waitOnMain { decorationOf("1 x Vegetable soup") == TextDecoration.LineThrough }
        // With one item struck, Next step records the strike and does not advance 101 to stage 2.
        assertNotEquals("a strike keeps the order where it was", 2, stageOf(101))

        dialog.openFrom("2 x Burger")
        dialog.tap("1 x Vegetable soup")
        // Tapping the struck item again unstrikes it; Finish then leaves no strikes and keeps the
        // order's items complete and in their order.
        dialog.close("Finish")

        compose.waitOnMain { StrikethroughManager.struckItemsFor(order(101)).isEmpty() }
        compose.waitOnMain { decorationOf("1 x Vegetable soup") == null }
        assertEquals(listOf("Burger", "Vegetable soup"), order(101).content!!.map { it.itemDescription })
    }

    private fun order(orderId: Int): MobileKitchenOrder =
        display.repository.receivedOrders.value.single { it.orderId == orderId }

    /**
     * Returns null while the order is absent from receivedOrders, so waits keep polling where
     * order() would throw.
     */
    private fun stageOf(orderId: Int): Int? =
        display.repository.receivedOrders.value.singleOrNull { it.orderId == orderId }?.kdProductionStageId

    private fun decorationOf(text: String): TextDecoration? {
        // The unmerged tree yields the text node itself; single fails if the text is drawn more
        // than once.
        val node = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().single()
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the laid-out text, whose style holds the
        // decoration actually drawn; null means no line-through.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout.first().layoutInput.style.textDecoration
    }
}
