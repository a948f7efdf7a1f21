package pt.xd.xdmapi.networkutils

import android.content.Context
import android.util.Base64
import androidx.preference.PreferenceManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The MyXD REST client. Its base address is the setting pref_key_myxd_address (for example
 * "http://192.168.1.10:8080/"), read when the client is built.
 */
object XDApi {
    const val BASE_ADDRESS_PREF_KEY = "pref_key_myxd_address"

    private var context: Context? = null
    private var client: MyXdClient? = null

    /**
     * Called once at application start, so the client can read its setting.
     */
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    val apiClient: MyXdClient
        @Synchronized get() {
            if (client == null) client = createClient()
            return client!!
        }

    /**
     * Drops the client, so the next use builds a new one that requests a new token.
     */
    @Synchronized
    fun resetApiClient() {
        client = null
    }

    private fun createClient(): MyXdClient {
        val baseAddress = PreferenceManager.getDefaultSharedPreferences(context!!).getString(BASE_ADDRESS_PREF_KEY, "")!!
        // No client credentials for the token service are held here, so they are sent empty.
        val authInterceptor = MyXdAuthInterceptor(
            tokenEndpoint = baseAddress.trimEnd('/') + XDSvcApi.TOKEN_PATH,
            username = "",
            password = "",
            clientId = "",
            base64Encoder = { Base64.encodeToString(it, Base64.NO_WRAP) }
        )
        val retrofit = Retrofit.Builder()
            .baseUrl(baseAddress.trimEnd('/') + "/")
            .client(OkHttpClient.Builder().addInterceptor(authInterceptor).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return MyXdClient(retrofit.create(XDSvcApi::class.java))
    }
}
