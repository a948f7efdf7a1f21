package pt.xd.xdmapi.entities

import java.io.Serializable

/**
 * Reason given for cancelling an order line.
 */
class CancellationReason : Serializable
