package pt.xd.xdmapi.entities.myxd

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Connection settings the POS server hands to a paired device.
 */
@Parcelize
data class DeviceConfiguration(
    var serverIP: String = "",
    var port: Int = 0,
    var token: String = "",
    var terminal: Int = 0,
    var licence: String = "",
    var credentialId: String? = ""
) : Parcelable
