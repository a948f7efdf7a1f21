/*
 * Exercises the real SyncService hosted by DisplayBehindLicence, with no activity running. Tests
 * reach port 8988 through a raw socket, TCPClient or a UDP datagram. They observe effects through
 * Robolectric's record of sent broadcasts, the entries logged by the POS server process, and the
 * Application's port and connectedDevices. frame builds the wire text of a Create for a sample
 * order, and broadcastOrderIds reads back what the service re-emitted.
 */
package pt.xd.kitchendisplay.sync

import android.content.Intent
import android.util.Base64
import androidx.core.content.IntentCompat
import com.google.gson.Gson
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkutils.NetworkMessageUtils
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.service.SyncService.Companion.connectedDevices
import pt.xd.xdmapi.udpclient.AddMeIdentifierMessage
import pt.xd.xdmapi.udpclient.AddMeKitchenMessage

/**
 * The display's SyncService as the system runs it: its SyncServer on 8988 reads frames up to [EOM],
 * answers MESSAGEOK and re-emits SyncMessages as the local broadcast; ADDME and ADDEDBY are handled.
 */
@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    /**
     * A single rule rather than a chain, because these tests need the service but no
     * StartActivity.
     */
    @get:Rule
    val display = DisplayBehindLicence()

    /**
     * The order JSON is Base64-encoded into object; makeDeliverable().prepMessage gives the text
     * the server reads up to [EOM].
     */
    private fun frame(orderId: Int): String = SyncMessage().apply {
        operation = SyncMessage.OperationType.Create
        setObjectType(MobileKitchenOrder::class.java)
        `object` = Base64.encodeToString(Gson().toJson(TestFixtures.sampleOrder(orderId)).toByteArray(), Base64.DEFAULT)
    }.makeDeliverable().prepMessage!!

    /**
     * Robolectric keeps every broadcast sent so far, so the list grows across a test. Each entry
     * must be a Create, and its object is parsed here as plain JSON, not in the Base64 form frame
     * sends.
     */
    private fun broadcastOrderIds(): List<Int> =
        shadowOf(display.app).broadcastIntents.filter { it.action == "SyncMessageReceived" }.map {
            val message = IntentCompat.getSerializableExtra(it, "SyncMessage", SyncMessage::class.java)!!
            assertEquals(SyncMessage.OperationType.Create, message.operation)
            Gson().fromJson(message.`object`, MobileKitchenOrder::class.java).orderId
        }

    /**
     * Both timeouts are 5000 ms; requiring SENT_AND_ANSWERED means send returns only after the
     * server has replied.
     */
    private fun send(message: String) =
        assertEquals(TCPClient.State.SENT_AND_ANSWERED, TCPClient(display.app).sendMessage(message, 5000, 5000, "127.0.0.1", 8988))

    @Test
    fun framesAreReadUpToEomAndEachSyncMessageIsBroadcast() {
        Socket("127.0.0.1", 8988).use { socket ->
            socket.soTimeout = 10_000
            val out = socket.getOutputStream()
            // Nine bytes is exactly the length of MESSAGEOK; readNBytes blocks until all nine
            // arrive or the stream ends.
            val answer = ByteArray(9)
            fun readAnswer() = assertEquals("MESSAGEOK", String(answer, 0, socket.getInputStream().readNBytes(answer, 0, 9)))

            val first = frame(101)
            // Splitting one frame over two flushed writes shows the server keeps reading until the
            // end marker, not one read per message.
            out.write(first.substring(0, first.length / 2).toByteArray()); out.flush()
            out.write(first.substring(first.length / 2).toByteArray()); out.flush()
            readAnswer()
            // Several frames on one connection; one that is no SyncMessage is answered and dropped.
            out.write("HELLO[EOM]".toByteArray()); out.flush()
            // The non-SyncMessage frame is still answered, but it produces no broadcast, so only
            // 101 and 102 appear below.
            readAnswer()
            out.write(frame(102).toByteArray()); out.flush()
            readAnswer()
        }
        assertEquals(listOf(101, 102), broadcastOrderIds())
    }

    @Test
    fun messagesAreBufferedWhileTheActivityIsPausedAndDeliveredOnResume() {
        // waitOnMain { true } idles the main looper once, so the pause receiver has run before the
        // frame is sent.
        display.app.sendBroadcast(Intent("ActivPaused"))
        waitOnMain { true }
        send(frame(101))
        // send has already been answered here, yet nothing was broadcast: the message is being
        // held back.
        assertTrue(broadcastOrderIds().isEmpty())

        display.app.sendBroadcast(Intent("ActivResumed"))
        waitOnMain { broadcastOrderIds() == listOf(101) }
    }

    @Test
    fun addMeOfTheSameLicenceIsAnsweredWithAnAddMeKitchenToTheServer() {
        fun addMe(licence: String) {
            // Saved configuration carries licence DEMO, so only the second datagram matches this
            // display.
            val identifier = MobileServerIdentifier(ip = "10.9.9.9", terminalId = 9, licenseIdentification = licence)
            val data = AddMeIdentifierMessage(identifier).makeDeliverable().prepMessage!!.toByteArray()
            DatagramSocket().use { it.send(DatagramPacket(data, data.size, InetAddress.getByName("127.0.0.1"), 8988)) }
        }
        addMe("OTHER")
        addMe("DEMO")

        waitOnMain { display.pos.entries("ADDMEKITCHEN").isNotEmpty() }
        val replies = display.pos.entries("ADDMEKITCHEN")
        // OTHER was sent first and drew no reply; the one reply goes to the server over TCP.
        assertEquals(1, replies.size)
        assertEquals("tcp", replies[0]["via"].asString)
        assertEquals("DEMO", replies[0]["serverIdentifier"].asJsonObject["LicenseIdentification"].asString)
    }

    @Test
    fun addedByAddsTheDeviceAndMovesTheServerOnlyForThisTerminal() {
        fun addedBy(identifier: MobileServerIdentifier) = send(
            DeliverableMessage().apply {
                addMessage(
                    AddMeKitchenMessage::class.java,
                    "ADDEDBY" + NetworkMessageUtils.addMessageParameter(
                        "SERVERIDENTIFIER", Base64.encodeToString(Gson().toJson(identifier).toByteArray(), Base64.DEFAULT)
                    ),
                )
            }.prepMessage!!
        )
        // The server port before any ADDEDBY, to show that another terminal's identifier leaves it
        // unchanged.
        val serverPort = display.app.port

        // A different terminal is added to connectedDevices, but the display keeps its server
        // port.
        addedBy(MobileServerIdentifier(ip = "10.9.9.21", terminalId = 2, port = 9100))
        assertTrue("10.9.9.21" in connectedDevices)
        assertEquals(serverPort, display.app.port)

        // This display's own terminal id moves the server port to 9101.
        addedBy(MobileServerIdentifier(ip = "127.0.0.1", terminalId = display.app.terminal, port = 9101))
        assertEquals(9101, display.app.port)
        assertTrue("127.0.0.1" in connectedDevices)
    }
}
