package pt.xd.xdmapi.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import pt.xd.xdmapi.networkmessages.SyncMessage

/**
 * Hands the SyncMessage carried by a "SyncMessageReceived" broadcast (Serializable extra
 * "SyncMessage") to the listener. Other actions are left to subclasses.
 */
open class DataSyncReceiver() : BroadcastReceiver() {

    private var listener: OnServiceMessageReceivedListener? = null

    constructor(listener: OnServiceMessageReceivedListener) : this() {
        this.listener = listener
    }

    fun setOnServiceMessageReceivedListener(listener: OnServiceMessageReceivedListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "SyncMessageReceived") {
            val message = IntentCompat.getSerializableExtra(intent, "SyncMessage", SyncMessage::class.java) ?: return
            listener?.onMessageReceived(message)
        }
    }
}
