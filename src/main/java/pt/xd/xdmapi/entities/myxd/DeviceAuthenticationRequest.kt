package pt.xd.xdmapi.entities.myxd

/**
 * Pairing request sent to the POS server, as JSON.
 */
data class DeviceAuthenticationRequest(
    var applicationId: Int = 0,
    var authorizationCode: String = "",
    var deviceId: String = "",
    var alias: String = ""
)
