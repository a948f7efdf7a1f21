package pt.xd.xdmapi.entities.myxd

/**
 * Configuration of one device, stored by the mobile configuration service.
 */
data class MyXDMobileId(
    var configurationId: String = "",
    var credentialsId: String? = "",
    var applicationId: Int = 0,
    var deviceId: String = "",
    var alias: String = ""
)
