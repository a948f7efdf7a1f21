/*
 * Fills the printer dialog's state holders in one of two modes: a read-only list of printers
 * configured for the current production area, or editable per-printer flags from plain
 * preferences. The area id comes from encrypted preferences and is matched against offline
 * production areas before the area's printer configuration is checked. Any exception falls back to
 * editable mode with no area name, and isLoading is set false last on every path.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.utils.SecurePreferences

internal fun loadPrinterState(
    context: Context,
    prefs: SharedPreferences,
    productionAreaName: MutableState<String?>,
    useReadOnlyMode: MutableState<Boolean>,
    readOnlyPrinters: MutableState<List<PrinterInfo>>,
    editablePrinterStates: MutableState<List<Boolean>>,
    isLoading: MutableState<Boolean>
) {
    try {
        val encryptedPrefs = SecurePreferences.getEncryptedPreferences(context)
        val productionAreaId = encryptedPrefs.getInt("current_production_area_id", -1)
        val offlineDataProvider = OfflineDataProvider(context)
        val productionAreas = offlineDataProvider.getProductionAreas()
        // Ids of zero or below, including the -1 default when no id is stored, skip the search and
        // are treated as having no area.
        val zone = if (productionAreaId > 0) productionAreas.find { it.id == productionAreaId } else null

        if (zone != null) {
            productionAreaName.value = zone.name
            if (offlineDataProvider.hasProductionAreaPrintersConfigured(productionAreaId)) {
                useReadOnlyMode.value = true
                val printersInArea = offlineDataProvider.getProductionAreaPrintersBoolArray(productionAreaId)
                val printerInfoList = mutableListOf<PrinterInfo>()
                // Each true entry becomes a printer whose id and name use its position plus one;
                // e.g. [false, true, true] gives printers 2 and 3.
                printersInArea.forEachIndexed { index, isConfigured ->
                    if (isConfigured) {
                        printerInfoList.add(
                            PrinterInfo(
                                id = index + 1,
                                name = context.getString(R.string.printer_number_format, index + 1)
                            )
                        )
                    }
                }
                readOnlyPrinters.value = printerInfoList
            } else {
                useReadOnlyMode.value = false
                editablePrinterStates.value = loadEditablePrinterStates(prefs)
            }
        } else {
            // An id that matches no known area is handled like having no area.
            productionAreaName.value = null
            useReadOnlyMode.value = false
            editablePrinterStates.value = loadEditablePrinterStates(prefs)
        }
        isLoading.value = false
    } catch (e: Exception) {
        productionAreaName.value = null
        useReadOnlyMode.value = false
        editablePrinterStates.value = loadEditablePrinterStates(prefs)
        isLoading.value = false
    }
}
