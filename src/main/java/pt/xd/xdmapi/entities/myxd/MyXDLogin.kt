package pt.xd.xdmapi.entities.myxd

/**
 * Login posted to the credentials match service.
 */
data class MyXDLogin(
    var user: String = "",
    var pass: String = "",
    var appType: Int = 0
)
