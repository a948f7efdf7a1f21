/*
 * Exchanges JSON messages over UDP to obtain a DeviceConfiguration. Each request is JSON text
 * ending in an "[EOM]" marker. It goes either to a configured certification host or to the Wi-Fi
 * broadcast address, and one reply datagram is read back, stripped of the marker and parsed.
 * requestDeviceConfiguration needs credentials and also registers a MyXDMobileId through XDApi,
 * while requestSmartReconnect sends only the application token.
 */
package pt.xd.xdmapi.udpclient

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.nfc.FormatException
import android.os.StrictMode
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.UUID
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.myxd.DeviceAuthenticationRequest
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.entities.myxd.MyXDCredentials
import pt.xd.xdmapi.entities.myxd.MyXDMobileId
import pt.xd.xdmapi.entities.myxd.SmartReconnect
import pt.xd.xdmapi.networkutils.XDApi
import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.ApplicationIdentification
import pt.xd.xdmapi.utils.Device

class DeviceAuthClient(private val ctx: Context, private val credentials: MyXDCredentials?) {
    companion object {
        /**
         * Destination port for every request, whichever address is chosen.
         */
        const val Port = 8978
    }

    /**
     * Get an InetAddress based on the Application Mode
     * @return InetAddress : Based on the Application Mode [Certification Server Address or Broadcast Address]
     */
    @Throws(IOException::class)
    private fun getAddressBasedOnApplicationMode(): InetAddress {
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx) ?: return Device.getBroadcastAddress(wifi)

        val serverAddress = prefs.getString("certification_mode_config_host_address", "")
        val isOnCertificationMode = prefs.getBoolean("is_on_certification_mode", false)
        // The certification host is used only when the flag is true and the host is non-blank, so
        // a true flag with an empty host still broadcasts.
        return if (!isOnCertificationMode || serverAddress.isNullOrBlank()) {
            Device.getBroadcastAddress(wifi)
        }else{
            val address : String? = serverAddress
            // Resolving a hostname can fail with UnknownHostException, an IOException, which
            // reaches the caller.
            InetAddress.getByName(address)
        }
    }

    // Sends and receives data to/from the server based on the Application Mode
    private fun sendAndReceivePacketBasedOnApplicationMode(data: String): String {
        // allow network access on the current thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // use closes the socket on return and also when send or receive throws.
        DatagramSocket().use { udpClient -> // create udp socket
        udpClient.broadcast = true // enable brdcast
        // receive throws SocketTimeoutException after 5000 ms without a reply, and it propagates
        // out of both public methods.
        udpClient.soTimeout = 5000

        val requestData = data.toByteArray() // convert data to byte array
        // A reply longer than 32768 bytes is cut to the buffer size by DatagramPacket.
        val receiveData = ByteArray(32768) // 32 kb stores data received from server

        // send requestData to server
        udpClient.send(
            DatagramPacket(
                requestData, requestData.size,
                getAddressBasedOnApplicationMode(), Port
            )
        )

        val receivePacket = DatagramPacket(receiveData, receiveData.size)

        udpClient.receive(receivePacket)

        // Only the bytes actually received are decoded, with the platform default charset.
        return String(receiveData, 0, receivePacket.length)
        }
    }

    fun requestDeviceConfiguration(): DeviceConfiguration {
        // Without credentials, the call fails before any network traffic.
        if (credentials == null) throw FormatException("This function needs a credential")
        val application = Application.get(ctx)
        val gson = Gson()
        val deviceId = ApplicationIdentification(application).deviceId

        val request = DeviceAuthenticationRequest().apply {
            this.applicationId = application.id
            this.authorizationCode = credentials.authorization
            this.deviceId = application.deviceId
            this.alias = deviceId
        }

        // make request as json
        var requestData = gson.toJson(request)
        // The same marker is removed from the response before it is parsed.
        requestData += "[EOM]"

        val responseData = sendAndReceivePacketBasedOnApplicationMode(requestData)

        // A reply containing ERROR602 anywhere becomes MobileException(602) instead of being
        // parsed.
        if(responseData.contains("ERROR602")){
            throw MobileException(602)
        }

        val result = gson.fromJson(
            responseData.replace("[EOM]", ""),
            DeviceConfiguration::class.java
        )

        val mobileId = MyXDMobileId().apply {
            this.alias = deviceId
            this.applicationId = application.id
            // Each call registers a new random configuration id.
            this.configurationId = UUID.randomUUID().toString()
            this.deviceId = application.deviceId
        }

        // credential id already known, so the configuration is stored on the current thread
        if (!credentials.credentialId.isNullOrEmpty()) {
            mobileId.credentialsId = credentials.credentialId
            XDApi.apiClient.addConfiguration(mobileId)
        } else {
            // With no known credential id, the one returned in the response is used. Registration
            // runs on its own thread, so this method returns without waiting, and failures there
            // are only printed.
            val start = Runnable {
                mobileId.credentialsId = result.credentialId
                try {
                    XDApi.apiClient.addConfiguration(mobileId)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            val runAddMyXDConfiguration = Thread(start)
            runAddMyXDConfiguration.start()
        }

        return result
    }

    fun requestSmartReconnect(): DeviceConfiguration {
        val gson = Gson()
        val smartReconnect = SmartReconnect().apply {
            this.token = Application.get(ctx).token
        }

        // The prefix sits directly before the JSON, e.g. SMARTRECON{...}[EOM], and no credentials
        // are needed.
        var requestData = "SMARTRECON";
        requestData += gson.toJson(smartReconnect);
        requestData += "[EOM]"

        val responseData = sendAndReceivePacketBasedOnApplicationMode(requestData)

        // Unlike requestDeviceConfiguration, there is no ERROR602 check, so an error reply goes
        // straight to the JSON parser.
        return gson.fromJson(responseData.replace("[EOM]", ""), DeviceConfiguration::class.java)
    }
}
