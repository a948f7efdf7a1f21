package pt.xd.kitchendisplay.presentation.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.ProductionAreaEmployee

/**
 * ViewModel for managing cook selection.
 * Loads cooks (ProductionAreaEmployees) for a given production area and manages selection state.
 */
class CookSelectionViewModel(application: Application) : AndroidViewModel(application) {

    // List of cooks available for the current production area
    private val _cooks = MutableStateFlow<List<ProductionAreaEmployee>>(emptyList())
    val cooks: StateFlow<List<ProductionAreaEmployee>> = _cooks.asStateFlow()

    // Loading state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Selected cook (single selection)
    private val _selectedCook = MutableStateFlow<ProductionAreaEmployee?>(null)
    val selectedCook: StateFlow<ProductionAreaEmployee?> = _selectedCook.asStateFlow()

    // Incremented for each area load; only the latest load may publish its result
    private var loadGeneration = 0

    /**
     * Loads cooks for the specified production area.
     * @param areaId The production area ID to load cooks for, or null/0 for no cooks
     */
    fun loadCooksForArea(areaId: Int?) {
        // Null or non-positive ids empty the list at once; isLoading and the selected cook are
        // left untouched.
        if (areaId == null || areaId <= 0) {
            _cooks.value = emptyList()
            return
        }

        // Each call starts its own coroutine; only the most recently started load sets cooks.
        val generation = ++loadGeneration
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val loadedCooks = OfflineDataProvider(getApplication<Application>()).getProductionAreaEmployees(areaId)
                AppLogger.logDebug("Loaded ${loadedCooks.size} cooks for area $areaId")
                if (generation == loadGeneration) _cooks.value = loadedCooks
            } catch (e: Exception) {
                AppLogger.logError(R.string.error, "Error loading cooks for area $areaId: ${e.message}", e)
                // A failed load empties the list instead of keeping the previous cooks.
                if (generation == loadGeneration) _cooks.value = emptyList()
            } finally {
                if (generation == loadGeneration) _isLoading.value = false
            }
        }
    }

    /**
     * Selects a cook.
     */
    fun selectCook(cook: ProductionAreaEmployee) {
        _selectedCook.value = cook
    }

    /**
     * Clears the selected cook.
     */
    fun clearSelection() {
        _selectedCook.value = null
    }

    /**
     * Finds a cook by their ID.
     */
    fun findCookById(cookId: Int): ProductionAreaEmployee? {
        // Searches only the currently loaded list, so it returns null before a load completes.
        return _cooks.value.find { it.employeeId == cookId }
    }
}
