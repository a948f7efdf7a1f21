/*
 * Runs KitchenMessageIngress.route against a plain Gson decoder and route actions that only record
 * what they were asked to do, so each test checks both the returned IngressResult and the exact
 * order of side effects. Three mutable flags, read by the lambdas on every route call, switch the
 * ingress onto its reopen, quarantine and publish-failure paths. Messages come from message and
 * order, which wrap sample order 101 as Gson JSON in a SyncMessage typed as MobileKitchenOrder.
 */
package pt.xd.kitchendisplay.sync

import com.google.gson.Gson
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.domain.sync.IngressResult
import pt.xd.kitchendisplay.domain.sync.KdsMessageDecision
import pt.xd.kitchendisplay.domain.sync.KitchenIngressRouteActions
import pt.xd.kitchendisplay.domain.sync.KitchenMessageIngress
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkmessages.SyncMessage.OperationType

/** The routing of an incoming order message: publication, Delete/Completed dispatch, duplicates, error paths. */
@RunWith(RobolectricTestRunner::class)
class KitchenMessageIngressTest {
    /**
     * Every callback appends one entry here in call order, and tests compare the whole list, so an
     * extra, missing or reordered call fails.
     */
    private val calls = mutableListOf<String>()
    /**
     * Returned by isContextQuarantineActive on each route; while true, routing stops with
     * StaleSyncContext before anything is published.
     */
    private var quarantine = false
    /**
     * Returned by onTryReopen; while true, route returns ReopenHandled and publishes nothing.
     */
    private var reopen = false
    /**
     * While true, onPublishToViewModel throws through check, which route returns as InvalidMessage
     * instead of propagating.
     */
    private var publishFails = false

    /**
     * Built fresh for each test with an empty processedEventGroupIds map, and
     * isContentGuidCompleted always answers false, so no line counts as already completed.
     */
    private val ingress = KitchenMessageIngress(
        orderGson = Gson(),
        isContentGuidCompleted = { false },
        processedEventGroupIds = mutableMapOf(),
        routeActions = KitchenIngressRouteActions(
            onPublishToViewModel = { message, order, _ ->
                check(!publishFails) { "publish failed" }
                calls += "publish ${message.operation} ${order.orderId}"
            },
            onTryReopen = { reopen },
            onDelete = { order, _ -> calls += "delete ${order.orderId}" },
            onCompleted = { order, _ -> calls += "completed ${order.orderId}" },
            validateCompletedOrder = { true },
            onSequenceRejected = { calls += "rejected $it" },
            onDuplicateSequenceObserved = { calls += "duplicate $it" },
            isContextQuarantineActive = { quarantine },
        ),
    )

    /**
     * json defaults to the order's own serialization but can be replaced with broken text while
     * operation and objectType stay valid.
     */
    private fun message(operation: OperationType, order: MobileKitchenOrder, json: String = Gson().toJson(order)) =
        SyncMessage(json).apply {
            this.operation = operation
            objectType = MobileKitchenOrder::class.java.name
        }

    /**
     * A non-empty tracking sets both kdTerminalId and kdTrackingId; together with sequence, these
     * are what make a second delivery count as a duplicate.
     */
    private fun order(status: Int = 0, sequence: Int = 0, tracking: String = "") =
        TestFixtures.sampleOrder(101).apply {
            this.status = status
            eventSequenceId = sequence
            if (tracking.isNotEmpty()) {
                kdTerminalId = "PEER"
                kdTrackingId = tracking
            }
        }

    @Test
    fun createIsPublishedAndCompletionAndDeleteAreDispatchedAfterIt() {
        assertEquals(IngressResult.Forwarded, ingress.route(message(OperationType.Create, order())))
        assertEquals(IngressResult.Forwarded, ingress.route(message(OperationType.Update, order(status = 1))))
        assertEquals(IngressResult.Forwarded, ingress.route(message(OperationType.Delete, order())))
        // Status 1 publishes the Update and then dispatches completed, and Delete publishes before
        // it deletes, so dispatch always follows publication.
        assertEquals(
            listOf("publish Create 101", "publish Update 101", "completed 101", "publish Delete 101", "delete 101"),
            calls,
        )
    }

    @Test
    fun aRepeatedCanonicalDeliveryIsIgnoredAndReported() {
        val tracking = UUID.randomUUID().toString()
        // Same tracking and sequence 41 both times: the second route publishes nothing and reports
        // 41 to onDuplicateSequenceObserved.
        assertEquals(IngressResult.Forwarded, ingress.route(message(OperationType.Update, order(sequence = 41, tracking = tracking))))
        assertEquals(
            IngressResult.DuplicateIgnored(KdsMessageDecision.SKIP_DUPLICATE_CANONICAL),
            ingress.route(message(OperationType.Update, order(sequence = 41, tracking = tracking))),
        )
        assertEquals(listOf("publish Update 101", "duplicate 41"), calls)
    }

    @Test
    fun reopenQuarantineAndOtherContentStopBeforePublication() {
        reopen = true
        assertEquals(IngressResult.ReopenHandled, ingress.route(message(OperationType.Update, order())))
        reopen = false
        quarantine = true
        assertEquals(IngressResult.StaleSyncContext, ingress.route(message(OperationType.Create, order())))
        quarantine = false
        val item = SyncMessage("{}").apply { objectType = "pt.xd.xdmapi.entities.MobileKitchenItem" }
        assertEquals(IngressResult.UnsupportedContent, ingress.route(item))
        // None of the three early exits reached any callback.
        assertTrue(calls.isEmpty())
    }

    @Test
    fun badPayloadsAndFailuresAreReturnedNotThrownAndRejectTheSequence() {
        // Broken and empty JSON both come back as InvalidMessage and add nothing to calls; only
        // the publish failure below reports its sequence.
        assertTrue(ingress.route(message(OperationType.Create, order(), json = "{not json")) is IngressResult.InvalidMessage)
        assertTrue(ingress.route(message(OperationType.Create, order(), json = "")) is IngressResult.InvalidMessage)
        publishFails = true
        // Publication throws; the result is still InvalidMessage, and sequence 52 goes to
        // onSequenceRejected.
        assertTrue(ingress.route(message(OperationType.Create, order(sequence = 52))) is IngressResult.InvalidMessage)
        assertEquals(listOf("rejected 52"), calls)
    }
}
