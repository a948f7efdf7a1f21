/*
 * Keeps two device identifiers in the default SharedPreferences, creating and storing each one on
 * first read. deviceUniqueId is a random UUID, and deviceId is the device model followed by the
 * last four characters of that UUID in parentheses. Reading deviceId first therefore also creates
 * the UUID, and both values stay fixed until their keys are removed.
 */
package pt.xd.xdmapi.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.UUID

class ApplicationIdentification(
    private val context: Context
) {

    protected var prefs: SharedPreferences? = null
        get() {
            // The default SharedPreferences are fetched on first access and reused after that.
            if (field == null)
                field = PreferenceManager.getDefaultSharedPreferences(context)
            return field
        }

    val deviceUniqueId: String
        get() {
            val uniqueId = prefs!!.getString(ApplicationIdentificationKeys.DEVICE_UNIQUE_ID, "")
            return if (uniqueId.isNullOrEmpty())
                createDeviceUniqueIdentification()
            else uniqueId
        }

    private fun setDeviceUniqueId(value: String) {
        prefs!!.edit().putString(ApplicationIdentificationKeys.DEVICE_UNIQUE_ID, value).apply()
    }

    val deviceId: String
        get() {
            val uniqueId = prefs!!.getString(ApplicationIdentificationKeys.DEVICE_IDENTIFICATION, "")
            return if (uniqueId.isNullOrEmpty())
                createDeviceIdentification()
            else uniqueId
        }

    private fun setDeviceId(value: String) {
        prefs!!.edit().putString(ApplicationIdentificationKeys.DEVICE_IDENTIFICATION, value).apply()
    }

    private fun createDeviceUniqueIdentification(): String {
        val value = UUID.randomUUID().toString()
        prefs!!.edit().putString(ApplicationIdentificationKeys.DEVICE_UNIQUE_ID, value).apply()

        return value
    }

    private fun createDeviceIdentification(): String {
        // For example, a model of X and a UUID ending in 3f2a gives "X (3f2a)".
        val value = Device.model + " (" + deviceUniqueId.takeLast(4) + ")"
        prefs!!.edit().putString(ApplicationIdentificationKeys.DEVICE_IDENTIFICATION, value)
            .apply()

        return value
    }

    object ApplicationIdentificationKeys {
        const val DEVICE_IDENTIFICATION = "pref_key_deviceIdentification"
        const val DEVICE_UNIQUE_ID = "pref_key_deviceUniqueId"
    }
}
