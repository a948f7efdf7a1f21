/*
 * Runs two listeners on port 8988 in background threads. A UDP loop answers every datagram with
 * MESSAGEOK and hands its text to the broadcast listeners. A TCP loop accepts one client at a
 * time, collects text up to an [EOM] marker, passes it to the sync listeners and replies
 * MESSAGEOK. stopListening clears the shared keepRunning flag and closes both sockets, which
 * unblocks the waiting receive or accept so each loop sees the flag and ends.
 */
package pt.xd.xdmapi.network

import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import pt.xd.xdmapi.AppLogger

class SyncServer {
    private val syncListeners = ArrayList<OnSyncMessageReceivedListener>()
    private val broadcastListeners = ArrayList<OnBroadcastMessageReceivedListener>()
    @Volatile
    private var server: ServerSocket? = null
    @Volatile
    private var broadcastServer: DatagramSocket? = null
    /**
     * Starts true and is set false only by stopListening; nothing here sets it back.
     */
    @Volatile
    private var keepRunning = true

    fun setOnBroadcastReceivedListener(listener: OnBroadcastMessageReceivedListener) {
        broadcastListeners.add(listener)
    }

    fun setOnMessageReceivedListener(listener: OnSyncMessageReceivedListener) {
        syncListeners.add(listener)
    }

    fun startListening() {
        broadcastServerThread = Thread { listenToBroadcasts() }
        messageServerThread = Thread { listenToMessagesLoop() }

        broadcastServerThread!!.start()
        messageServerThread!!.start()
    }

    fun stopListening() {
        // The flag is cleared before the sockets close so the exception from the interrupted
        // receive or accept does not lead to a rebind.
        keepRunning = false

        AppLogger.logDebug("SyncServer stopped listening.")

        if (server != null) {
            try {
                server!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            messageServerThread = null
            server = null
        }

        if (broadcastServer != null) {
            broadcastServer!!.close()

            broadcastServerThread = null
            broadcastServer = null
        }
    }

    fun isShuttingDown(): Boolean {
        return keepRunning.not()
    }

    private fun listenToBroadcasts() {
        while (keepRunning) {
        try {
            broadcastServer = DatagramSocket(8988)
            // If stop ran while the socket was being bound, it is closed at once so receive throws
            // and the outer loop exits.
            if (!keepRunning) {
                broadcastServer?.close()
            }
            val buf = ByteArray(65536)
            while (keepRunning) {
                val packet = DatagramPacket(buf, buf.size)
                broadcastServer!!.receive(packet)
                val data = packet.data
                // Only the received length is decoded, since buf is reused and may still hold
                // older, longer data past it.
                val msg = String(data, packet.offset, packet.length)
                val address = packet.address
                val port = packet.port

                // The acknowledgement goes back to the sender's address and port before any
                // listener runs.
                val bytes = "MESSAGEOK".toByteArray()
                val response = DatagramPacket(bytes, bytes.size, address, port)
                broadcastServer!!.send(response)

                for (listener in broadcastListeners) {
                    listener.onMessageReceived(msg)
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
            broadcastServer?.close()
            // While still running, a socket error leads to a new socket on the same port; after
            // stop, the loop condition ends it.
            if (keepRunning) {
                continue
            }
        } catch (e: IOException) {
            e.printStackTrace()
            broadcastServer?.close()
            if (keepRunning) {
                continue
            }
        }
        }
    }

    private fun listenToMessagesLoop() {
        // listenToMessages returns after its server socket fails, so this loop binds again until
        // stopped.
        while(keepRunning) {
            try {
                listenToMessages()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun listenToMessages() {
        try {
            server = ServerSocket(8988)
            if (!keepRunning) {
                server?.close()
            }

            AppLogger.logDebug("SyncServer is listening TCP socket messages. Address: ${server?.localSocketAddress} - Port ${server?.localPort}.")

            var client: Socket
            //listen for clients without ending server socket

            val buffSize = 1024 * 32
            val cbuf = CharArray(buffSize)
            while (keepRunning) {
                // Clients are served in turn: the next accept waits until this client's connection
                // closes.
                client = server!!.accept()
                // specify a TCP timeout of 30 seconds
                client.soTimeout = 30000
                try {
                    val incomingMessage = client.getInputStream()
                    val bufferedIncomingMessage = BufferedReader(InputStreamReader(incomingMessage))
                    // read messages from the client - quit reading when timeout occurs
                    do {
                        val response = StringBuilder()
                        // read out all chars and append to stringbuilder
                        var numRead: Int
                        do {
                            numRead = bufferedIncomingMessage.read(cbuf, 0, buffSize)
                            if (numRead > 0) {
                                val str = String(cbuf, 0, numRead)
                                if (str.isNotEmpty()) {
                                    response.append(str)
                                }
                            }
                        } while (!(response.endsWith("[EOM]") || numRead <= 0))

                        // End of stream means the client is done, and any text gathered without
                        // the marker is discarded.
                        if (numRead <= 0) {
                            break  //break out of while loop
                        }

                        Log.d("AndroidLogger", "SyncServer received response data: $response.")

                        for (listener in syncListeners) {
                            listener.onMessageReceived(response.toString())
                        }

                        // One MESSAGEOK is written per completed message, after all listeners have
                        // run.
                        val outToServer = DataOutputStream(client.getOutputStream())
                        outToServer.writeBytes("MESSAGEOK")
                    } while (true)
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    try {
                        client.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                server?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object, so these thread references are shared by all SyncServer
         * instances.
         */
        private var messageServerThread: Thread? = null
        private var broadcastServerThread: Thread? = null
    }
}
