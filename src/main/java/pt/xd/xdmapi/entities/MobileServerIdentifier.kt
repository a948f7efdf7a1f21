/*
 * Builds the identity record a mobile terminal sends to the server, with Gson using the
 * capitalized names in each SerializedName as the JSON keys. The companion get fills the record
 * from the Application settings and from the device's local IPv4 address.
 */
package pt.xd.xdmapi.entities

import android.content.Context
import com.google.gson.annotations.SerializedName
import pt.xd.xdmapi.network.NetworkUtils
import pt.xd.xdmapi.utils.Application

data class MobileServerIdentifier(
    @SerializedName("IP")
     var ip: String? = null,
    @SerializedName("Token")
     var token: String? = null,
    @SerializedName("TerminalId")
     var terminalId: Int = 0,
    @SerializedName("LicenseIdentification")
     var licenseIdentification: String? = null,
    @SerializedName("DeviceType")
     var deviceType: String? = null,
    @SerializedName("Port")
     var port: Int = 8988,
    @SerializedName("AppVersion")
     var appVersion: Int = 0
) {

    companion object {

        /**
         * appVersion is not assigned here, so it keeps its default of 0. port is set to 8988, the
         * same value as the constructor default.
         */
        fun get(cxt: Context): MobileServerIdentifier {
            val application: Application = Application.get(cxt)
            val ip = NetworkUtils.getLocalIpv4Address(cxt)
            return MobileServerIdentifier().apply {
                this.ip = ip
                this.token = application.token
                this.licenseIdentification = application.license
                this.deviceType = application.name
                this.terminalId = application.terminal
                this.port = 8988
            }
        }
    }
}
