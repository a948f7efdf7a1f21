/*
 * Describes an exported KDS configuration backup for Gson: format, version, export time in
 * milliseconds and app version, plus four optional sections under renamed JSON keys, defaulting to
 * null.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import com.google.gson.annotations.SerializedName

data class KdsConfigBackup(
    val format: String,
    val version: Int,
    val exportedAtMs: Long,
    val appVersion: String,
    @SerializedName("interface") val interfaceConfig: KdsInterfaceConfigBackup? = null,
    @SerializedName("operation") val operationConfig: KdsOperationConfigBackup? = null,
    @SerializedName("keyboard") val keyboardConfig: KdsKeyboardConfigBackup? = null,
    @SerializedName("secureUi") val secureUiConfig: KdsSecureUiConfigBackup? = null,
)
