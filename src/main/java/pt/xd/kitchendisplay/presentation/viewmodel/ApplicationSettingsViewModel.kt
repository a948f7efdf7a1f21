/*
 * Exposes the settings screen state as a read-only StateFlow seeded from the refresh time held by
 * SettingsManager. Each update replaces the state with a copy differing in one field, so
 * collectors receive a new value; nothing here writes changes back to SettingsManager.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

@HiltViewModel
class ApplicationSettingsViewModel @Inject constructor(
    private val settingsManager: SettingsManager
) : ViewModel() {

    /**
     * Seeded once at construction, while isLoadingData starts false from the state class default.
     */
    private val _uiState = MutableStateFlow(
        ApplicationSettingsState(
            refreshTimeSeconds = settingsManager.refreshTimeSeconds
        )
    )
    val uiState: StateFlow<ApplicationSettingsState> = _uiState.asStateFlow()

    fun updateRefreshTime(seconds: Int) {
        _uiState.value = _uiState.value.copy(refreshTimeSeconds = seconds)
    }

    fun setLoadingData(isLoading: Boolean) {
        _uiState.value = _uiState.value.copy(isLoadingData = isLoading)
    }
}
