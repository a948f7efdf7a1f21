package pt.xd.xdmapi

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkutils.TCPClient

/** The protocol's framing: "[NP]KEY[EQ]value" parameters, Base64 Gson objects, "[EOM]" / MESSAGEOK replies. */
@RunWith(RobolectricTestRunner::class)
class MessageFramingTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun syncMessageSurvivesItsOwnFramingAndTheServersForm() {
        val json = Gson().toJson(TestFixtures.sampleOrder(101))
        // Base64.DEFAULT breaks lines every 76 characters, as the app sends it.
        val encoded = String(Base64.encode(json.toByteArray(), Base64.DEFAULT))
        val deliverable = SyncMessage(encoded).apply {
            setObjectType(MobileKitchenOrder::class.java)
            operation = SyncMessage.OperationType.Update
        }.makeDeliverable().prepMessage!!

        assertTrue(deliverable.startsWith("[NP]OPERATION[EQ]Update[NP]"))
        assertTrue(Regex("""\[NP]MESSAGETYPE\[EQ]XDPeople\.Entities\.SyncMessage\[NP]MESSAGEID\[EQ][0-9a-f-]{36}\[EOM]$""").containsMatchIn(deliverable))
        assertTrue("[NP]OBJECTTYPE[EQ]XDPeople.Entities.MobileKitchenOrder[NP]" in deliverable)

        // The server puts the operation ahead of the first separator.
        for (text in listOf(deliverable.removeSuffix("[EOM]"), "OPERATION[EQ]Update" + deliverable.removeSuffix("[EOM]").substringAfter("Update"))) {
            val parsed = SyncMessage.parse(text)
            assertEquals(SyncMessage.OperationType.Update, parsed.operation)
            assertEquals(MobileKitchenOrder::class.java.name, parsed.objectType)
            assertEquals(json, parsed.`object`)
        }
    }

    @Test
    fun repliesEndAtMessageOkOrEomEvenWhenTheyArriveInPieces() {
        // A reply split across reads still ends the exchange (not the response timeout).
        assertEquals(TCPClient.State.SENT_AND_ANSWERED, exchange(listOf("MESSAGE", "OK")).first)
        val (state, reply) = exchange(listOf("POSTDATALIST[NP]SIZE[EQ]0[", "EOM]"))
        assertEquals(TCPClient.State.SENT_AND_ANSWERED, state)
        assertEquals("POSTDATALIST[NP]SIZE[EQ]0", reply)
        // The server hangs up without a complete reply: sent, not answered.
        assertEquals(TCPClient.State.NOT_ANSWERED, exchange(listOf("MESSAGE"), hangUp = true).first)
    }

    /** One send to a local server that reads the request, writes [pieces] one by one, then waits or hangs up. */
    private fun exchange(pieces: List<String>, hangUp: Boolean = false): Pair<Int, String?> {
        ServerSocket(0).use { server ->
            val served: Future<*> = Executors.newSingleThreadExecutor().submit {
                server.accept().use { socket ->
                    val input = socket.getInputStream().bufferedReader()
                    val request = StringBuilder()
                    while (!request.endsWith("[EOM]")) request.append(input.read().toChar())
                    for (piece in pieces) {
                        socket.getOutputStream().apply { write(piece.toByteArray()); flush() }
                        Thread.sleep(200)
                    }
                    if (!hangUp) input.read() // until the client closes
                }
            }
            var reply: String? = null
            val client = TCPClient(app, object : TCPClient.OnMessageReceived {
                override fun messageReceived(message: StringBuilder, tcpClient: TCPClient) {
                    reply = message.toString()
                }
            })
            val state = client.sendMessage("PING[EOM]", 2000, 5000, "127.0.0.1", server.localPort)
            served.get()
            return state to reply
        }
    }
}
