/*
 * Adapts the shared interface settings for the display card. Invoke copies the thirteen
 * display-related values from InterfaceSettingsState into a new DisplaySettingsState, puts the
 * fourteen matching handlers from InterfaceSettingsCallbacks into DisplaySettingsCallbacks, and
 * passes both, with the SettingsManager, to DisplaySettingsCard. Values are read each time invoke
 * runs, so the card shows the shared state as it stands at that composition. Because invoke is an
 * operator, a list builder calls an instance with its LazyItemScope as if it were a composable
 * function.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Componente do cartão de configurações de exibição na lista.
 * Encapsula o [DisplaySettingsCard] mapeando o estado global da UI.
 */
class DisplaySettingsItem(
    private val state: InterfaceSettingsState,
    private val callbacks: InterfaceSettingsCallbacks,
    private val settingsManager: SettingsManager
) {

    /**
     * @param scope O escopo [LazyItemScope] do item na lista.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Fields map one-to-one by name. A new display setting must therefore be added to
        // InterfaceSettingsState, DisplaySettingsState and both callback classes.
        // onClientModeActivate is the only callback with no matching state field. The scope that
        // with makes the receiver is not passed on to the card.
        DisplaySettingsCard(
            state = DisplaySettingsState(
                showTimer = state.showTimer,
                timerDisplayMode = state.timerDisplayMode,
                identificationMode = state.identificationMode,
                showExtenderType = state.showExtenderType,
                showCustomerName = state.showCustomerName,
                showExtraInfo = state.showExtraInfo,
                showOrderNumber = state.showOrderNumber,
                orderNumberDisplayMode = state.orderNumberDisplayMode,
                showEmployee = state.showEmployee,
                showArticles = state.showArticles,
                showDeliveryTime = state.showDeliveryTime,
                showDeliveryDate = state.showDeliveryDate,
                orderByDeliveryTime = state.orderByDeliveryTime
            ),
            callbacks = DisplaySettingsCallbacks(
                onShowTimerChange = callbacks.onShowTimerChange,
                onTimerDisplayModeChange = callbacks.onTimerDisplayModeChange,
                onIdentificationModeChange = callbacks.onIdentificationModeChange,
                onShowExtenderTypeChange = callbacks.onShowExtenderTypeChange,
                onShowCustomerNameChange = callbacks.onShowCustomerNameChange,
                onShowExtraInfoChange = callbacks.onShowExtraInfoChange,
                onShowOrderNumberChange = callbacks.onShowOrderNumberChange,
                onOrderNumberDisplayModeChange = callbacks.onOrderNumberDisplayModeChange,
                onShowEmployeeChange = callbacks.onShowEmployeeChange,
                onShowArticlesChange = callbacks.onShowArticlesChange,
                onShowDeliveryTimeChange = callbacks.onShowDeliveryTimeChange,
                onShowDeliveryDateChange = callbacks.onShowDeliveryDateChange,
                onOrderByDeliveryTimeChange = callbacks.onOrderByDeliveryTimeChange,
                onClientModeActivate = callbacks.onClientModeActivate
            ),
            settingsManager = settingsManager
        )
    }
}
