package pt.xd.kitchendisplay.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.TimeFormatUtils

/**
 * ViewModel para a tela de configuração do tempo de atualização
 * Implementa o padrão MVI (Model-View-Intent)
 */
@HiltViewModel
class RefreshTimeConfigViewModel @Inject constructor(
    private val settingsManager: SettingsManager,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    /**
     * Reads the stored value once, when the ViewModel is created. Later changes to the stored
     * setting do not reach this state.
     */
    private val _uiState = MutableStateFlow(
        RefreshTimeConfigState(
            refreshTimeSeconds = settingsManager.refreshTimeSeconds
        )
    )
    val uiState: StateFlow<RefreshTimeConfigState> = _uiState.asStateFlow()

    /**
     * Processa eventos da UI
     */
    fun onEvent(event: RefreshTimeConfigEvent) {
        when (event) {
            is RefreshTimeConfigEvent.UpdateRefreshTime -> {
                updateRefreshTime(event.seconds)
            }
            is RefreshTimeConfigEvent.UpdateFromSlider -> {
                updateFromSlider(event.value)
            }
            is RefreshTimeConfigEvent.Save -> {
                saveRefreshTime()
            }
            is RefreshTimeConfigEvent.Reset -> {
                resetToDefault()
            }
            is RefreshTimeConfigEvent.ClearError -> {
                clearError()
            }
        }
    }

    /**
     * Atualiza o tempo de atualização (apenas atualiza estado local)
     */
    private fun updateRefreshTime(seconds: Int) {
        val validated = TimeFormatUtils.clampRefreshTime(seconds)
        _uiState.update { it.copy(refreshTimeSeconds = validated) }
    }

    /**
     * Atualiza o tempo de atualização via slider (arredonda para o passo do slider)
     */
    private fun updateFromSlider(value: Float) {
        val rounded = TimeFormatUtils.roundToStep(value)
        _uiState.update { it.copy(refreshTimeSeconds = rounded) }
    }

    /**
     * Salva o tempo de atualização usando o SettingsManager
     * Retorna true se salvou com sucesso, false caso contrário
     */
    private fun saveRefreshTime(): Boolean {
        // The whole save runs synchronously, so isSaving is set and cleared within this one call.
        return try {
            _uiState.update { it.copy(isSaving = true) }
            
            val seconds = _uiState.value.refreshTimeSeconds
            // Clamped again because the slider path stores its rounded value without clamping it.
            // The state keeps the unclamped value while the clamped one is written.
            val validated = TimeFormatUtils.clampRefreshTime(seconds)
            settingsManager.refreshTimeSeconds = validated
            
            // Validar que foi salvo corretamente
            val saved = settingsManager.refreshTimeSeconds
            // Reading the value back and comparing it is the only check that the write took
            // effect. A mismatch is reported as a failure, not thrown.
            val success = saved == validated
            
            _uiState.update { 
                it.copy(
                    isSaving = false,
                    saveSuccess = success,
                    errorMessage = if (!success) appContext.getString(R.string.error_save_refresh_time) else null
                )
            }
            
            success
        } catch (e: Exception) {
            _uiState.update { 
                it.copy(
                    isSaving = false,
                    saveSuccess = false,
                    errorMessage = e.message ?: appContext.getString(R.string.error_unknown)
                )
            }
            false
        }
    }

    /**
     * Reseta para o valor padrão
     */
    private fun resetToDefault() {
        // Matches the default in RefreshTimeConfigState. Nothing is stored until Save.
        _uiState.update { it.copy(refreshTimeSeconds = 1) }
    }

    /**
     * Limpa mensagens de erro
     */
    private fun clearError() {
        // Also clears saveSuccess, so the next save result is shown fresh.
        _uiState.update { it.copy(errorMessage = null, saveSuccess = null) }
    }

    /**
     * Obtém o tempo atual em segundos
     */
    fun getCurrentRefreshTime(): Int {
        return _uiState.value.refreshTimeSeconds
    }
}
