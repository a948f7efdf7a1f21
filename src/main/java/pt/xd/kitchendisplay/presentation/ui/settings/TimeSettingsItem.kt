/*
 * Adapts the shared interface settings for the time card. It passes four time-ordering values,
 * their four change handlers and the SettingsManager straight to TimeSettingsCard as separate
 * arguments, not through wrapper objects.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Componente do cartão de configurações de tempo na lista.
 * Encapsula o [TimeSettingsCard] mapeando o estado global da UI.
 */
class TimeSettingsItem(
    private val state: InterfaceSettingsState,
    private val callbacks: InterfaceSettingsCallbacks,
    private val settingsManager: SettingsManager
) {

    /**
     * Invoked inside a lazy list item; the scope only becomes the body's receiver.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Values are read when invoke runs, and each value pairs with the handler of the same
        // name.
        TimeSettingsCard(
            organizeByTime = state.organizeByTime,
            suggestTime = state.suggestTime,
            forceChronological = state.forceChronological,
            orderSortAscending = state.orderSortAscending,
            onOrganizeByTimeChange = callbacks.onOrganizeByTimeChange,
            onSuggestTimeChange = callbacks.onSuggestTimeChange,
            onForceChronologicalChange = callbacks.onForceChronologicalChange,
            onOrderSortAscendingChange = callbacks.onOrderSortAscendingChange,
            settingsManager = settingsManager
        )
    }
}
