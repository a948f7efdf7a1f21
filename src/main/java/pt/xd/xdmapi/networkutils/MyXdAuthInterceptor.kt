package pt.xd.xdmapi.networkutils

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import pt.xd.xdmapi.AppLogger

/**
 * OkHttp interceptor that adds an OAuth2 Bearer token to every request.
 *
 * The OAuth token endpoint uses HTTP Basic auth for client credentials plus
 * form-encoded username/password.
 *
 * The delegate [requestNewToken] builds a raw Request using a separate OkHttp
 * client without interceptors, so the token request never passes through
 * this interceptor.
 */
class MyXdAuthInterceptor(
    private val tokenEndpoint: String,
    private val username: String,
    private val password: String,
    private val clientId: String,
    private val clientSecret: String = "",
    private val base64Encoder: (ByteArray) -> String,
) : Interceptor {

    /**
     * Volatile so a token stored by one OkHttp thread is seen by the others. Null means no token
     * has been fetched yet.
     */
    @Volatile
    private var accessToken: String? = null

    // A plain OkHttp client with NO interceptors for token requests
    private val tokenClient = OkHttpClient()

    override fun intercept(chain: Interceptor.Chain): Response {
        // While no token is cached, the first request fetches one synchronously on its own thread.
        // Later requests reuse the cached value until the server answers 401, then a new one is fetched once.
        val token = accessToken ?: requestNewToken()
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
        val response = chain.proceed(request)
        if (response.code != 401) return response
        response.close()
        val fresh = accessToken.takeIf { it != null && it != token } ?: requestNewToken()
        val retry = chain.request().newBuilder()
            .header("Authorization", "Bearer $fresh")
            .build()
        return chain.proceed(retry)
    }

    /**
     * Requests an OAuth2 token from the authorization server using a raw OkHttp
     * call that does NOT pass through any interceptor chain:
     *  - HTTP Basic auth header containing clientId:clientSecret
     *  - Form body with username, password, client_id, client_secret, grant_type=password
     */
    private fun requestNewToken(): String {
        val request = chainlessTokenRequest()
        AppLogger.logDebug("MyXD Auth: requesting OAuth token from $tokenEndpoint")
        val call = try {
            // tokenClient has no interceptors, so this call never re-enters intercept().
            tokenClient.newCall(request).execute()
        } catch (e: IOException) {
            AppLogger.logDebug("MyXD Auth: OAuth token request FAILED (network): ${e.message}")
            throw SecuredRestException(e)
        }
        // use() closes the response on every path, including the throws below.
        return call.use { response ->
            if (!response.isSuccessful) {
                AppLogger.logDebug("MyXD Auth: OAuth token request REJECTED by server: ${response.code} ${response.message}")
                throw SecuredRestException("Login failure: ${response.code} - ${response.message}")
            }
            val body = response.body?.string() ?: throw SecuredRestException("Login failure: empty body")
            try {
                val json = Gson().fromJson(body, JsonObject::class.java)
                // If "access_token" is absent, get() yields null and asString throws. The catch
                // below turns that into SecuredRestException.
                val newToken = json["access_token"].asString
                // The token is cached only after a successful parse, so a failed attempt leaves it
                // null and the next request tries again.
                accessToken = newToken
                AppLogger.logDebug("MyXD Auth: OAuth token obtained successfully")
                newToken
            } catch (e: Exception) {
                AppLogger.logDebug("MyXD Auth: OAuth token response could not be parsed: ${e.message}")
                throw SecuredRestException(e)
            }
        }
    }

    /** Build a raw OkHttp POST request with HTTP Basic + form body, no Retrofit. */
    private fun chainlessTokenRequest(): Request {
        // clientSecret defaults to "", so clientId "app" encodes "app:" with a trailing colon.
        val basicAuth = "$clientId:$clientSecret".toByteArray(Charsets.UTF_8)
            .let { base64Encoder(it) }

        // The credentials go in the form body as well as in the Basic header.
        val formBody = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("grant_type", "password")
            .build()

        return Request.Builder()
            .url(tokenEndpoint)
            .header("Authorization", "Basic $basicAuth")
            .post(formBody)
            .build()
    }
}
