package pt.xd.xdmapi.network

/**
 * Receives each message that SyncServer reads from a TCP client, as the raw text up to [EOM].
 */
interface OnSyncMessageReceivedListener {
    fun onMessageReceived(message: String)
}
