package pt.xd.xdmapi.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.util.Timer
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.network.OnBroadcastMessageReceivedListener
import pt.xd.xdmapi.network.OnSyncMessageReceivedListener
import pt.xd.xdmapi.network.SyncServer

/**
 * Base for creating service to sync a collection, this will allow a communication between the devices.
 * Every app that needs to implement Sync Service, just need to extend this class and then override
 * the methods handleDirectMessage and handleBroadcastMessage
 */
open class SyncService : Service() {
    /**
     * Must be assigned before onDestroy, which cancels it through a non-null assertion.
     */
    var broadcastTimer: Timer? = null
    private var broadcastReceivedListener: OnBroadcastMessageReceivedListener? = null

    /**
     * One server per service instance; it starts listening in onCreate and stops in onDestroy.
     */
    private val server = SyncServer()

    /** If the sync server will buffer messages or send them to the desired receiver.  */
    protected var toBuffer: Boolean = false

    /**
     * Messages that are received in this service will be buffered, if this flag is on.
     */
    protected var buffer: ArrayList<String?> = ArrayList()

    // Binder given to clients
    protected var mBinder: IBinder = LocalBinder()
    private var messageReceivedListener: OnSyncMessageReceivedListener? = null

    private var receiver: BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()

        // Must run before the two setters below, which force-unwrap both listeners.
        this.createListeners()
        server.startListening()

        server.setOnBroadcastReceivedListener(broadcastReceivedListener!!)
        server.setOnMessageReceivedListener(messageReceivedListener!!)

        //Hook to listen for an activity resumed or paused
        val filter = IntentFilter()
        filter.addAction(ActivityHasResumed)
        filter.addAction(ActivityHasPaused)

        // On resume, buffering stops, every buffered message goes to the direct-message handler in
        // arrival order, and the buffer is emptied. On pause, buffering turns on again.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ActivityHasResumed) {
                    //stop buffering
                    toBuffer = false

                    //send all buffered data
                    for (i in buffer) {
                        messageReceivedListener!!.onMessageReceived(i!!)
                    }

                    //clear buffer
                    buffer.clear()
                } else if (intent.action == ActivityHasPaused) {
                    //Activity has paused, start buffering
                    toBuffer = true
                }
            }
        }
        // Not exported, so only this app's own broadcasts reach the resume/pause hook.
        ContextCompat.registerReceiver(this, receiver!!, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        //call the creation injection point
        onCreateInjectionPoint()
    }

    private fun createListeners() {
        broadcastReceivedListener = object : OnBroadcastMessageReceivedListener {
            override fun onMessageReceived(message: String) {
                handleBroadcastMessage(message)
            }
        }

        //received a message, pass it to the application
        messageReceivedListener = object : OnSyncMessageReceivedListener {
            override fun onMessageReceived(message: String) {
                handleDirectMessage(message)
            }
        }
    }

    /**
     * Unregistering first means no resume broadcast can replay the buffer once the service is torn
     * down.
     */
    override fun onDestroy() {
        super.onDestroy()

        //Unregister receiver
        unregisterReceiver(receiver)

        //Stop server
        if (!server.isShuttingDown()) {
            // Skipped while a shutdown is already in progress, so stopping is not started twice.
            server.stopListening()
        }

        broadcastTimer!!.cancel()

        AppLogger.logDebug("SyncService service was destroyed.")
    }

    /**
     * Every client gets the same LocalBinder, which returns this instance directly and so only
     * works for clients in the same process.
     */
    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service after its process is killed, so syncing resumes
        // without a new start request.
        return START_STICKY
    }

    open inner class LocalBinder : Binder() {
        open fun getService(): SyncService? {
            return this@SyncService
        }
    }

    /**
     * Called at the end of onCreate, after the listeners have been set up and the server has started listening.
     */
    open fun onCreateInjectionPoint() {
    }

    /**
     * Handle a message sent directly to this device
     */
    open fun handleDirectMessage(message: String) {
    }


    /**
     * Handle a message sent by all the devices in the same network in order to discover themselves on the network.
     */
    open fun handleBroadcastMessage(message: String) {
    }

    companion object {
        /**
         * Kept in the companion, so it is shared across service instances and outlives any one of
         * them.
         */
        val connectedDevices: ArrayList<String?> = ArrayList()
        /**
         * Senders must use exactly these action strings, because the receiver compares the action
         * for equality.
         */
        const val ActivityHasResumed: String = "ActivResumed"
        const val ActivityHasPaused: String = "ActivPaused"
        const val Message: String = "SyncMessage"
        /**
         * 1000 * 15 = 15000, which is fifteen seconds in milliseconds.
         */
        const val TimeBetweenEveryPing: Int = 1000 * 15
        const val TimeForServersToRespond: Int = 3000
        const val Port: Int = 8988
    }
}
