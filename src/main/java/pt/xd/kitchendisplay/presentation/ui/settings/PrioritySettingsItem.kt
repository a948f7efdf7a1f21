package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Componente do cartão de configurações de prioridade na lista.
 * Encapsula o [PrioritySettingsCard] mapeando o estado global da UI.
 */
class PrioritySettingsItem(
    private val state: InterfaceSettingsState,
    private val callbacks: InterfaceSettingsCallbacks,
    private val settingsManager: SettingsManager
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Only voidPriority and its change callback reach this card. The settingsManager is
        // forwarded the same way as in the other settings items.
        PrioritySettingsCard(
            voidPriority = state.voidPriority,
            onVoidPriorityChange = callbacks.onVoidPriorityChange,
            settingsManager = settingsManager
        )
    }
}
