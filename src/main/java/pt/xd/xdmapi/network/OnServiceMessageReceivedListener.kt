package pt.xd.xdmapi.network

import pt.xd.xdmapi.networkmessages.INetworkMessage

/**
 * Receives the parsed messages that the sync service hands on to the screen.
 */
interface OnServiceMessageReceivedListener {
    fun onMessageReceived(message: INetworkMessage)
}
