package pt.xd.xdmapi.networkutils

import java.io.IOException
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.myxd.DigitalPaymentTaxData
import pt.xd.xdmapi.entities.myxd.MyXDCredentials
import pt.xd.xdmapi.entities.myxd.MyXDLogin
import pt.xd.xdmapi.entities.myxd.MyXDMobileId
import retrofit2.Call
import retrofit2.HttpException

/**
 * Thin, blocking wrapper around [XDSvcApi] using [Call.execute].
 * [exec] also logs the request URL and HTTP outcome to AppLogger so any
 * network failure is visible with the exact address that was attempted.
 */
class MyXdClient(private val service: XDSvcApi) {

    /**
     * Every method here blocks the calling thread until the HTTP exchange completes.
     */
    fun getHello(): MyXDCredentials = exec(service.getHello())

    fun matchCredentials(login: MyXDLogin): Collection<MyXDCredentials> =
        exec(service.matchCredentials(login))

    fun updateCredentials(credentialid: String, credentials: MyXDCredentials) {
        execVoid(service.updateCredentials(credentialid, credentials))
    }

    fun addCredentials(credentials: MyXDCredentials) {
        execVoid(service.addCredentials(credentials))
    }

    fun addConfiguration(credentials: MyXDMobileId) {
        execVoid(service.addConfiguration(credentials))
    }

    fun getConfiguration(id: String): MyXDMobileId =
        exec(service.getConfiguration(id))

    fun getDigitalPaymentTax(licenseNumber: String): DigitalPaymentTaxData =
        exec(service.getDigitalPaymentTax(licenseNumber))

    /** Execute a typed call synchronously, logging its URL + outcome. */
    private fun <T> exec(call: Call<T>): T {
        // The URL is read before execute() so it can still be logged if execute() throws.
        val url = call.request().url.toString()
        return try {
            val response = call.execute()
            if (!response.isSuccessful) {
                AppLogger.logDebug("MyXD REST: ${call.request().method} $url -> HTTP ${response.code()} (failing)")
                // HttpException is not an IOException, so it skips the catch below and the failure
                // is logged only once.
                throw HttpException(response)
            }
            AppLogger.logDebug("MyXD REST: ${call.request().method} $url -> HTTP ${response.code()} OK")
            // A successful response with no body, such as 204, fails here. The catch recognises
            // this by its exact message, so the two strings must stay identical.
            response.body() ?: throw IOException("Empty response body")
        } catch (e: IOException) {
            // Don't re-log if it's the "Empty response body" we just threw above
            if (e.message != "Empty response body") {
                AppLogger.logDebug("MyXD REST: ${call.request().method} $url -> NETWORK FAILURE: ${e.message}")
            }
            throw e
        }
    }

    /** Execute a void-returning call synchronously, logging its URL + outcome. */
    private fun execVoid(call: Call<Void>) {
        val url = call.request().url.toString()
        try {
            val response = call.execute()
            if (!response.isSuccessful) {
                AppLogger.logDebug("MyXD REST: ${call.request().method} $url -> HTTP ${response.code()} (failing)")
                throw HttpException(response)
            }
            AppLogger.logDebug("MyXD REST: ${call.request().method} $url -> HTTP ${response.code()} OK")
        } catch (e: IOException) {
            // execVoid never reads the body, so an empty 2xx response counts as success here.
            AppLogger.logDebug("MyXD REST: ${call.request().method} $url -> NETWORK FAILURE: ${e.message}")
            throw e
        }
    }
}
