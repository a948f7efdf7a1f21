package pt.xd.xdmapi.entities.myxd

/**
 * Asks the POS server for the current configuration of the terminal holding this token.
 */
data class SmartReconnect(
    var token: String = ""
)
