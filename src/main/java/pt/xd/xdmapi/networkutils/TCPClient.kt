package pt.xd.xdmapi.networkutils

import android.content.Context

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket

import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.socket_tasks.SocketXDConnectionsAsyncTask
import pt.xd.xdmapi.udpclient.DeviceAuthClient
import pt.xd.xdmapi.utils.Application

/**
 * Simple synchronous TCP communication client.
 * Class to communicate with the PT Server using TCP protocol.
 * Connects to a server by IP and port, send a message and closes the connection (don't keeps it persistent).
 * Tries to smart reconnect to the server, by contacting the mobile auth api.
 *
 * If used sendMessage (without OnMessageReceived or OnPacketReceived passed) has to be a background task. Timeouts asap or waits for the server response.
 * If has OnMessageReceived or OnPacketReceived passed is meant to be used asynchronously for socket communications during a long time operation.
 *
 * @param ctx Context needed to initialize the application
 * @param messageListener Interface for callback to receive messages of communication from server.
 * @param packetListener Interface for callback to receive the number of bytes received
 * @constructor Creates a simple synchronous TCP communication client.
 */
@Suppress("unused")
class TCPClient {
    /**
     * Callback for the server's reply, made on the thread that called sendMessage, after the
     * socket has been closed.
     */
    interface OnMessageReceived {
        /**
         * The builder is the same instance the client used to collect the reply, so the listener
         * may keep or change it.
         */
        fun messageReceived(message: StringBuilder, tcpClient: TCPClient)
    }

    /**
     * Progress callback made while the reply is still arriving, before the end marker is seen.
     */
    interface OnPacketReceived {
        /**
         * The value is a running estimate for the whole reply so far, not the size of the latest
         * read.
         */
        fun receivedBytes(bytes: Int)
    }

    /*
     * Constants to check the state of the sent message to the server
     */
    class State {
        /**
         * The values rise with progress: the state returned shows how far the exchange got before
         * stopping.
         */
        companion object {
            const val ABORTED: Int = 0 /* Request not issued due to an unexpected error */
            const val NOT_SENT: Int = 1 /* Request not sent, probably because was not able to connect to the server */
            const val NOT_ANSWERED: Int = 2 /* Request sent, but we got no response from the server */
            const val SENT_AND_ANSWERED: Int = 3 /* Request sent, got response from the server */
        }
    }

    /**
     * These fields are overwritten on every send and hold the streams of the last connection only.
     */
    private var messageListener: OnMessageReceived? = null
    private var packetListener: OnPacketReceived? = null
    private var output: PrintWriter? = null
    private var input: BufferedReader? = null
    private var socket: Socket? = null
    /**
     * Every constructor delegates to the single-Context one, so this is always set before any
     * send.
     */
    private lateinit var application: Application

    /**
     * Constructor to just receive the context
     *
     * @param ctx
     */
    constructor(ctx: Context) {
        application = Application.get(ctx)
    }

    /**
     * Constructor of the class.
     *
     * @param ctx Context needed to initialize the application
     * @param messageListener Interface for callback to receive messages of communication from server.
     */
    constructor(ctx: Context, messageListener: OnMessageReceived?) : this(ctx) {
        this.messageListener = messageListener
    }

    /**
     * Constructor of the class.
     * Will get context from passed parameter.
     * Using this constructor will make sure to handle both UI (Views) and XD Comm Service.
     *
     * @param socketXDConnections SocketXDConnectionsAsyncTask (expose context and messageListener)
     * @see SocketXDConnectionsAsyncTask
     */
    constructor(socketXDConnections: SocketXDConnectionsAsyncTask) :
            this(socketXDConnections.context, socketXDConnections)

    /**
     * Constructor of the class.
     *
     * @param ctx Context needed to initialize the application
     * @param messageListener Interface for callback to receive messages of communication from server.
     * @param packetListener Interface for callback to receive the number of bytes received
     */
    constructor(
        ctx: Context,
        messageListener: OnMessageReceived?,
        packetListener: OnPacketReceived?
    ) : this(ctx) {
        this.messageListener = messageListener
        this.packetListener = packetListener
    }

    /**
     * Constructor of the class.
     * Will get context from passed parameter.
     * Using this constructor will make sure to handle both UI (Views) and XD Comm Service.
     *
     * @param socketXDConnections SocketXDConnectionsAsyncTask (expose context and messageListener)
     * @param packetListener Interface for callback to receive the number of bytes received
     * @see SocketXDConnectionsAsyncTask
     */
    constructor(
        socketXDConnections: SocketXDConnectionsAsyncTask,
        packetListener: OnPacketReceived?
    ) : this(socketXDConnections.context, socketXDConnections, packetListener)

    /**
     * Method to send a message to the server, if available.
     * Connects and disconnects on every call.
     * The response callback will be done to messageListener interface.
     * If tries to send and there is a connection error then will try a smart reconnect if neede.
     *
     * @param message The plain text or JSON message to send, SOAP is not supported
     * @param connectionTimeout Maximum timeout to wait for the connection
     * @param responseTimeout Maximum timeout to wait for the server response after a message was sent
     * @return Defining the state of the request.
     * @see State
     */
    fun sendMessage(message: String?, connectionTimeout: Int, responseTimeout: Int): Int {
        return sendMessage(message, connectionTimeout, responseTimeout, false)
    }

    /**
     * Method to send a message to the server, if available.
     * Connects and disconnects on every call.
     * The response callback will be done to messageListener interface.
     * If tries to send and there is a connection error then will try a smart reconnect if neede.
     *
     * @param message The plain text or JSON message to send, SOAP is not supported
     * @param connectionTimeout Maximum timeout to wait for the connection
     * @param responseTimeout Maximum timeout to wait for the server response after a message was sent
     * @param fromSmartReconnect Flag to block the verification of smart reconnect feature during the resends by the client
     *      to prevent to many smart client requests to the server.
     * @return Defining the state of the request.
     * @see State
     */
    fun sendMessage(
        message: String?,
        connectionTimeout: Int,
        responseTimeout: Int,
        fromSmartReconnect: Boolean
    ): Int {
        return sendMessageInternal(message, connectionTimeout, responseTimeout,
                fromSmartReconnect, application.ip, application.port)
    }

    /**
     * Method to send a message to the server, if available.
     *
     * @param message The plain text or JSON message to send, SOAP is not supported
     * @param connectionTimeout Maximum timeout to wait for the connection
     * @param responseTimeout Maximum timeout to wait for the server response after a message was sent
     * @param ip IP address of the XD console/server
     * @param port Port of the XD console/server
     * @return Defining the state of the request.
     * @see State
     */
    fun sendMessage(
        message: String?,
        connectionTimeout: Int,
        responseTimeout: Int,
        ip: String,
        port: Int
    ): Int {
        return sendMessageInternal(message, connectionTimeout, responseTimeout, false, ip, port)
    }

    /**
     * Method to send a message to the server, if available.
     *
     * @param message The plain text or JSON message to send, SOAP is not supported
     * @param connectionTimeout Maximum timeout to wait for the connection
     * @param responseTimeout Maximum timeout to wait for the server response after a message was sent
     * @param fromSmartReconnect Flag to block the verification of smart reconnect feature during the resends by the client
     *      to prevent to many smart client requests to the server.
     * @param ip IP address of the XD console/server
     * @param port Port of the XD console/server
     * @return Defining the state of the request.
     * @see State
     */
    private fun sendMessageInternal(
        message: String?,
        connectionTimeout: Int,
        responseTimeout: Int,
        fromSmartReconnect: Boolean,
        ip: String,
        port: Int
    ): Int {
        var smartReconnectReason: Exception? = null
        var requestState = State.NOT_SENT
        try {
            //Create a new instance of socket with timeout options
            val inetSocketAddress = InetSocketAddress(ip, port)
            socket = Socket()
            // Set before connecting so every read waits at most responseTimeout ms. Java treats 0
            // as wait forever. A read timeout throws, so the inner catch returns NOT_ANSWERED.
            socket!!.soTimeout = responseTimeout
            // A failure here reaches the outer catch, the only path that tries the smart
            // reconnect.
            socket!!.connect(inetSocketAddress, connectionTimeout)

            //Update the state to not sent, we passed the connection state
            requestState = State.NOT_SENT

            // Errors after the connection is up are handled here and never trigger the smart
            // reconnect.
            try {
                //Create output and input buffers to handle socket communication
                val bufferedWriter = BufferedWriter(OutputStreamWriter(socket!!.getOutputStream()))
                // autoFlush only acts on println, printf and format, so the print below needs the
                // explicit flush.
                output = PrintWriter(bufferedWriter, true)
                // Without a charset, the reader decodes with the platform default, so read counts
                // chars, not bytes.
                input = BufferedReader(InputStreamReader(socket!!.getInputStream()))

                //Check if the output buffer does not have errors
                if (output != null) {
                    // PrintWriter swallows IOExceptions, and checkError is the only way to see an
                    // earlier write failure.
                    if (!output!!.checkError()) {
                        // Sent with no line terminator. A null message is written as the four
                        // characters "null".
                        output!!.print(message)
                        output!!.flush()
                    }
                }

                //Update the state to not answered, we passed the message sent state
                requestState = State.NOT_ANSWERED

                //Create a response buffer and a read buffer
                val responseBuffer = StringBuilder()
                // Each read returns at most 32768 chars. A longer reply takes several passes of
                // the loop.
                val readBuffer = CharArray(BUFFER_SIZE)
                var fullBuffer = ""

                //In a loop, wait for EOM or MESSAGEOK message from server
                while (true) {
                    //Read the socket for any message
                    val bytes = input!!.read(readBuffer, 0, BUFFER_SIZE)
                    // -1: the server closed the connection before the reply was complete.
                    if (bytes < 0) {
                        socket!!.close()
                        return requestState
                    }
                    val received = readBuffer.concatToString(0, bytes)

                    //If we have a response received then append to buffer
                    if (received.isNotEmpty()) {
                        responseBuffer.append(received)
                    }
                    fullBuffer = responseBuffer.toString()

                    //If the reply so far is any of the success operations then stop sending packets and callback
                    if (fullBuffer.endsWith("[EOM]") || fullBuffer == "MESSAGEOK") {
                        break
                    }

                    //If received none of the success protocols then notify packet listener callback
                    if (packetListener != null) {
                        val paddingCalculation = 12
                        // Estimate of two bytes per char plus a fixed 12. For example, 100 chars
                        // collected so far reports 212. It is not called for the read that ends
                        // the loop.
                        packetListener!!.receivedBytes(fullBuffer.length * 2 + paddingCalculation)
                    }
                }

                //Close socket, in this case makes a reconnect every packet we send to the server
                socket!!.close()

                //If has received the end of message [EOM] protocol then we must killed and reconstruct the message
                if (messageListener != null) {
                    if (fullBuffer.endsWith("[EOM]")) {
                        //Send the message back to the listener
                        responseBuffer.setLength(0)
                        // Drops the 5 chars of "[EOM]": "abc[EOM]" becomes "abc". A MESSAGEOK
                        // reply is passed on unchanged.
                        responseBuffer.append(fullBuffer.substring(0, fullBuffer.length - 5))
                        messageListener!!.messageReceived(responseBuffer, this)
                    } else {
                        //Send the message back to the listener
                        messageListener!!.messageReceived(responseBuffer, this)
                    }
                }

                //Sent and answered
                return State.SENT_AND_ANSWERED
            } catch (e: Exception) {
                AppLogger.logError(R.string.unexpected_error_tcp_communication, throwable = e)
                if (socket != null && socket!!.isConnected) {
                    socket!!.close()
                }
            }
            // Gives NOT_SENT or NOT_ANSWERED depending on the last step reached before the
            // exception.
            return requestState
        } catch (ex: Exception) {
            // Kept so the resend path can log the connection error rather than its own.
            smartReconnectReason = ex
            AppLogger.logError(R.string.tcp_connection_error, throwable = ex)
        }

        //If not auto-resend need to replace the server IP address
        try {
            // The resend passes true, which limits the smart reconnect to one retry per call. The
            // retry uses the saved application ip and port, even when the first attempt used an
            // explicit ip and port.
            if (!fromSmartReconnect) {
                //Disconnected, replace the server IP address
                if (terminalHasAnotherAddress()) {
                    //Resend the message to the connected server and do return the result
                    return sendMessage(
                        message,
                        connectionTimeout, responseTimeout, true
                    )
                }
            }
        } catch (e: Exception) {
            // Logs the original connection error, not the exception thrown while resending.
            AppLogger.logError(R.string.tcp_resend_error, throwable = smartReconnectReason)
        }
        // NOT_SENT whenever the connection failed and no resend result was returned.
        return requestState
    }

    /**
     * Requests the current server address (the terminal may have been reconfigured while we don't have
     * a persistent connection) and saves the received configuration.
     *
     * @return True once the new configuration was saved
     */
    private fun terminalHasAnotherAddress(): Boolean {
        // Exceptions from the request or the save reach the caller's catch, which then returns
        // NOT_SENT.
        val httpClient = DeviceAuthClient(application, null)
        val newConfig = httpClient.requestSmartReconnect()
        application.saveDeviceConfiguration(newConfig)
        // Always true once the save finished, so reaching this point always causes one resend.
        return true
    }

    companion object {
        private const val BUFFER_SIZE = 32768
    }
}
