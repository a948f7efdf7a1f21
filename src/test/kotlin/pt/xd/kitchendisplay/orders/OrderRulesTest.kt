/*
 * Plain JUnit tests, with no test runner, of the rules behind order handling. They cover whether a
 * selection consumes part of a line or strikes it, how an order moves through production steps and
 * where it reopens, and what the dialog's selection result holds. They also cover timer formatting
 * in another zone and route conflicts between table transfers. Inputs come from TestFixtures'
 * sample orders or from plain ProductionStep values, and each rule object is called directly.
 */
package pt.xd.kitchendisplay.orders

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.ui.orders.PartialStrikeCompletionRules
import pt.xd.kitchendisplay.presentation.ui.orders.buildSelectionResult
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.presentation.utils.formatTimer

/** The rules the order jobs rest on: strike or consume, step advance and reopen, dialog selection. */
class OrderRulesTest {
    private val order = TestFixtures.sampleOrder(101) // 2 x Burger, 1 x Vegetable soup
    private val burger = order.content!![0]
    private val soup = order.content!![1]

    @Test
    fun partOfALineIsConsumedAWholeUniqueLineIsStruck() {
        val rules = PartialStrikeCompletionRules
        assertTrue("1 of 2 burgers", rules.shouldConsumeInsteadOfStrike(order, burger, 1.0))
        assertFalse("the one soup", rules.shouldConsumeInsteadOfStrike(order, soup, 1.0))
        // 0.99995 of the single soup counts as the whole line, so the soup is struck rather than
        // consumed.
        assertFalse("float noise is not a part", rules.shouldConsumeInsteadOfStrike(order, soup, 0.99995))
        assertFalse("nothing selected", rules.shouldConsumeInsteadOfStrike(order, soup, 0.0))
        // Both burgers share one guid: a strike could not tell them apart.
        assertTrue("2 of 2 burgers", rules.shouldConsumeInsteadOfStrike(order, burger, 2.0))
    }

    @Test
    fun anOrderAdvancesThroughItsStepsAndReopensAtTheLastWorkStep() {
        // The stand-in's Kitchen area: Pending 1, Preparing 2, Ready 3 (3 is the completed step).
        val steps = listOf(step(1), step(2), step(3))
        // The first argument is the order's position in steps. Position 0 moves on; position 1,
        // the step before the completed one, archives; -1, a step not in the list, also archives.
        assertFalse("Pending moves on", StepOrderOperations.shouldCompleteToArchive(0, steps))
        assertTrue("Preparing completes", StepOrderOperations.shouldCompleteToArchive(1, steps))
        assertTrue("unknown step completes", StepOrderOperations.shouldCompleteToArchive(-1, steps))
        assertTrue(StepOrderOperations.isCompletedOrder(order, 3))
        assertFalse(StepOrderOperations.isCompletedOrder(order, 2))

        // The reopen step is 2 whether the steps are listed 1, 2, 3 or 1, 3, 2. With only the
        // completed step there is none, so the result is null.
        assertEquals(2, StepOrderOperations.calculateReopenStep(steps)?.id)
        assertEquals(2, StepOrderOperations.calculateReopenStep(listOf(step(1), step(3), step(2)))?.id)
        assertNull(StepOrderOperations.calculateReopenStep(listOf(step(3))))
    }

    @Test
    fun dialogSelectionTellsFullFromPartialAndReturnsStruckItemsToRestore() {
        // Each Boolean ticks the line at the same index of order 101's content, and ticking both
        // gives a full completion.
        val all = buildSelectionResult(listOf(true, true), order, shouldGroupItems = false)
        assertTrue(all.isFullCompletion)
        assertEquals(listOf("Burger", "Vegetable soup"), all.items.map { it.itemDescription })

        val one = buildSelectionResult(listOf(false, true), order, shouldGroupItems = false)
        assertFalse(one.isFullCompletion)
        assertEquals(listOf("Vegetable soup"), one.items.map { it.itemDescription })

        // Ticking an item struck before the dialog opened restores it instead of finishing it.
        val struck = setOf(StrikethroughManager.itemKey(soup))
        // Passing the soup's struck key moves it from items to struckItemsToRestore.
        val restore = buildSelectionResult(listOf(false, true), order, struck, shouldGroupItems = false)
        assertTrue(restore.items.isEmpty())
        assertEquals(listOf("Vegetable soup"), restore.struckItemsToRestore.map { it.itemDescription })
    }

    @Test
    fun elapsedTimeReadsTheSameInAZoneWithAHalfHourOffset() {
        val zone = TimeZone.getDefault()
        // With a default zone offset by half an hour, 300000 ms between 0 and 300000 must still
        // read 05:00. The finally block restores the previous zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            assertEquals("05:00", formatTimer(0, 300_000))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aPendingTransferStillBlocksTheReverseRouteWhenAnotherOrderOnItIsCleared() {
        val detector = TransferConflictDetector()
        detector.registerTransfer(transfer(101, from = 4, to = 7))
        detector.registerTransfer(transfer(102, from = 4, to = 7))
        // Two orders are registered on route 4 to 7. Clearing 101's transfer leaves 102's, so
        // moving 101 back from 7 to 4 is a RouteConflict naming 102.
        detector.clearTransfer(101, 4, 7)
        val back = detector.checkForConflicts(transfer(101, from = 7, to = 4), emptyList())
        assertEquals(102, (back as TransferConflictDetector.ConflictResult.RouteConflict).pendingOrderId)
    }

    @Test
    fun aSecondTransferOfTheSameProductsWithNewGuidsIsNotTakenForTheFirst() {
        val detector = TransferConflictDetector()
        detector.registerTransfer(transfer(101, from = 4, to = 7))
        val again = transfer(101, from = 4, to = 7).apply {
            // Changing "0000" in each line's guid gives the same products new guids. The detector
            // must then treat this transfer as a new one and find no conflict.
            content!!.forEach { it.guid = it.guid!!.replace("0000", "1111") }
        }
        assertEquals(TransferConflictDetector.ConflictResult.NoConflict, detector.checkForConflicts(again, emptyList()))
    }

    /**
     * Clones sample order orderId with status 2, moving it from table from to table to.
     */
    private fun transfer(orderId: Int, from: Int, to: Int) =
        TestFixtures.sampleOrder(orderId).clone().apply { status = 2; sourceTable = from; tableNumber = to }

    /**
     * Each step's order equals its id, so list position and order differ only when a test lists
     * the steps out of order.
     */
    private fun step(id: Int) = ProductionStep(id = id, name = "S$id", color = Color.Gray, order = id)
}
