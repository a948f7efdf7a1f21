package pt.xd.kitchendisplay.domain.order

import android.content.Context
import com.google.gson.Gson
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.utils.SecurePreferences

/**
 * Resolves the 20-slot printer whitelist for KDS line filtering.
 *
 * Uses the current production area's printer configuration when the area exists,
 * has printers configured and at least one of them is enabled. Otherwise falls back
 * to the saved `printers` preference; a missing or unreadable preference defaults to
 * all printers allowed.
 */
object PrinterWhitelistResolver {

    fun resolve(context: Context): List<Boolean> {
        val areaId = SecurePreferences.getEncryptedPreferences(context)
            .getInt("current_production_area_id", -1)
        // The default of -1, or any non-positive id, means no area, so the saved preference is
        // used.
        if (areaId > 0) {
            val provider = OfflineDataProvider(context)
            if (provider.getProductionAreas().any { it.id == areaId } &&
                provider.hasProductionAreaPrintersConfigured(areaId)
            ) {
                val areaPrinters = provider.getProductionAreaPrintersBoolArray(areaId)
                // An area configuration with every printer off is ignored rather than hiding all
                // lines.
                if (areaPrinters.any { it }) return areaPrinters
            }
        }
        return resolveFromSavedPreferences(context)
    }

    private fun resolveFromSavedPreferences(context: Context): List<Boolean> {
        val saved = SecurePreferences.getEncryptedPreferences(context)
            .getString("printers", null)
        if (!saved.isNullOrEmpty()) {
            return try {
                // A JSON "null" parses to null and falls back to all allowed. The parsed list's
                // length is not checked.
                gson.fromJson<ArrayList<Boolean>>(saved, printerListType) ?: List(20) { true }
            } catch (_: Exception) {
                List(20) { true }
            }
        }
        return List(20) { true }
    }

    private val printerListType = SavedPrinterListType().type
    private val gson = Gson()

}
