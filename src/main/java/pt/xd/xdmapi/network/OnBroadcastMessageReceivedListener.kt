package pt.xd.xdmapi.network

/**
 * Receives each UDP broadcast that SyncServer reads, as raw text.
 */
interface OnBroadcastMessageReceivedListener {
    fun onMessageReceived(message: String)
}
