/*
 * Holds the production-area list and the current area selection for the UI, with the selected id
 * saved in encrypted SharedPreferences. Construction starts an asynchronous load of the areas from
 * OfflineDataProvider and restores the saved id. The selected name is looked up by id in the
 * loaded list, so it stays null until both are available. Selecting changes memory only.
 * saveSelectedArea persists the id through ProductionAreaPreferencesWriter and, when asked, also
 * replaces the stored printers and zones on an IO thread.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.utils.SecurePreferences
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.ProductionArea

class ProductionAreaViewModel(application: Application) : AndroidViewModel(application) {
    
    // StateFlows para UI observar
    private val _productionAreas = MutableStateFlow<List<ProductionArea>>(emptyList())
    val productionAreas: StateFlow<List<ProductionArea>> = _productionAreas.asStateFlow()
    
    private val _selectedAreaId = MutableStateFlow<Int?>(null)
    val selectedAreaId: StateFlow<Int?> = _selectedAreaId.asStateFlow()

    private val _selectedAreaName = MutableStateFlow<String?>(null)
    val selectedAreaName: StateFlow<String?> = _selectedAreaName.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    
    // EncryptedSharedPreferences para persistir seleção
    private val securePrefs: SharedPreferences = SecurePreferences.getEncryptedPreferences(application)
    
    private val gson = Gson()

    /**
     * Both steps try to resolve the selected name. Whichever of the list load and the id restore
     * finishes last sees the other's result, so the name is filled in whatever the order.
     */
    init {
        loadProductionAreas()
        loadSelectedArea()
    }

    /**
     * Carrega a lista de áreas de produção do OfflineDataProvider
     */
    private fun loadProductionAreas() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // On failure the previous list stays in place and the error is only logged.
                val areas = OfflineDataProvider(getApplication()).getProductionAreas()
                
                _productionAreas.value = areas

                // Atualizar nome da área selecionada se já houver uma seleção restaurada
                _selectedAreaId.value?.let { updateSelectedAreaName(it) }

            } catch (e: Exception) {
                AppLogger.logError(R.string.error, "Error loading production areas: ${e.message}", e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Carrega a área selecionada das SharedPreferences
     */
    private fun loadSelectedArea() {
        // -1 marks "no saved id", so a stored area id of -1 would be read as no selection.
        applySavedAreaId(securePrefs.getInt("current_production_area_id", -1))
    }

    private fun applySavedAreaId(areaId: Int) {
        if (areaId != -1) {
            _selectedAreaId.value = areaId
            updateSelectedAreaName(areaId)
        } else {
            _selectedAreaId.value = null
            _selectedAreaName.value = null
        }
    }

    /**
     * Re-lê a área guardada no SharedPreferences e atualiza [selectedAreaId].
     */
    fun restoreSelectedAreaFromPrefs() {
        // Does the same read as init. If the area list has not loaded yet, the name stays null
        // until loadProductionAreas completes.
        applySavedAreaId(securePrefs.getInt("current_production_area_id", -1))
    }

    /**
     * Refresca a lista de áreas de produção
     */
    fun refreshProductionAreas() {
        loadProductionAreas()
    }

    /**
     * Changes memory only; nothing is written until saveSelectedArea is called. An id missing from
     * the loaded list gives a null name.
     */
    fun selectProductionArea(areaId: Int) {
        _selectedAreaId.value = areaId
        updateSelectedAreaName(areaId)
    }

    fun clearSelection() {
        _selectedAreaId.value = null
        _selectedAreaName.value = null
    }

    /** Remove o id gravado primeiro; em seguida limpa o estado em memória. */
    fun clearSavedArea() {
        // commit writes synchronously and returns whether it succeeded. The in-memory selection is
        // cleared below even when it fails.
        val cleared = securePrefs.edit().remove("current_production_area_id").commit()
        if (!cleared) {
            AppLogger.logError(R.string.error, "Failed to clear saved production area")
        }
        clearSelection()
    }
    
    private fun updateSelectedAreaName(areaId: Int) {
        val area = _productionAreas.value.find { it.id == areaId }
        _selectedAreaName.value = area?.name
    }

    /**
     * Salva a seleção atual.
     * Se [overwritePrinters] = true, sobrescreve as impressoras locais com as da área de produção e ativa todas as zonas.
     */
    fun saveSelectedArea(overwritePrinters: Boolean = false, onComplete: () -> Unit = {}) {
        // With no selection nothing is written, but onComplete still runs so callers waiting on it
        // continue.
        val id = _selectedAreaId.value ?: run {
            onComplete()
            return
        }

        // Without overwrite, only the id is committed, synchronously on the caller's thread. The
        // writer ignores the printers and zones arguments when overwriteLocalConfiguration is
        // false, so the stored lists are left as they are.
        if (!overwritePrinters) {
            logPreferenceSaveFailureIfNeeded(
                ProductionAreaPreferencesWriter.saveSelection(
                    prefs = securePrefs,
                    gson = gson,
                    areaId = id,
                    overwriteLocalConfiguration = false,
                    printers = null,
                    zones = emptyList()
                ),
                areaId = id
            )
            onComplete()
            return
        }

        // The id was captured above, so a selection change while this runs does not change which
        // area is saved.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    overwriteLocalConfigurationFromProductionArea(id)
                }
            } catch (e: Exception) {
                AppLogger.logError(R.string.error, "Error saving production area: ${e.message}", e)
            } finally {
                // Runs in finally, back in viewModelScope's context, whether the save succeeded,
                // failed to commit or threw.
                onComplete()
            }
        }
    }

    /**
     * Grava a área, as impressoras configuradas para a área e todas as zonas como ativas.
     */
    internal fun overwriteLocalConfigurationFromProductionArea(areaId: Int) {
        // Does blocking reads and a blocking commit, so it must run off the main thread, as
        // saveSelectedArea arranges.
        val offlineDataProvider = OfflineDataProvider(getApplication())
        // Null makes the writer remove the printers key rather than store a list.
        val printers: List<Boolean>? =
            if (offlineDataProvider.hasProductionAreaPrintersConfigured(areaId)) {
                offlineDataProvider.getProductionAreaPrintersBoolArray(areaId)
            } else {
                null
            }
        // Every board zone is marked active. For example, zones with ids 3 and 7 become [(3,
        // true), (7, true)] before serialisation. With no zones, the writer removes the zones key.
        val zones: List<Pair<Int, Boolean>> = offlineDataProvider.getAllBoardZones().map { Pair(it.id, true) }

        logPreferenceSaveFailureIfNeeded(
            ProductionAreaPreferencesWriter.saveSelection(
                prefs = securePrefs,
                gson = gson,
                areaId = areaId,
                overwriteLocalConfiguration = true,
                printers = printers,
                zones = zones
            ),
            areaId = areaId
        )
    }

    /**
     * A failed commit is only logged; callers are not told, and onComplete still runs.
     */
    private fun logPreferenceSaveFailureIfNeeded(saved: Boolean, areaId: Int) {
        if (saved) {
            return
        }
        AppLogger.logError(
            R.string.error,
            "Failed to persist production area preferences for areaId=$areaId"
        )
    }

    /**
     * Verifica se existem impressoras configuradas nas SharedPreferences
     */
    fun hasLocalPrinters(): Boolean {
        return try {
            val printersJson = securePrefs.getString("printers", null)
            // Any non-empty stored string counts, including the JSON of an empty list, "[]".
            !printersJson.isNullOrEmpty()
        } catch (e: Exception) {
            // Read errors from the encrypted store are logged and reported as no printers.
            AppLogger.logError(R.string.error, "Error reading local printers: ${e.message}", e)
            false
        }
    }

    /** Nome da área selecionada no snapshot atual em memória. */
    fun currentSelectedAreaName(): String? = _selectedAreaName.value
}
