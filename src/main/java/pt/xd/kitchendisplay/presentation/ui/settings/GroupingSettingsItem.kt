/*
 * Adapts the shared interface settings for the grouping card. It copies five grouping values and
 * their five change handlers into the card's own state and callback objects, then draws
 * GroupingSettingsCard.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Componente do cartão de configurações de agrupamento na lista.
 * Encapsula o [GroupingSettingsCard] mapeando o estado global da UI.
 */
class GroupingSettingsItem(
    private val state: InterfaceSettingsState,
    private val callbacks: InterfaceSettingsCallbacks,
    private val settingsManager: SettingsManager
) {

    /**
     * Called from a lazy list item; the scope becomes the receiver of the body but is not passed
     * on.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Names match between the shared and card types. Renaming a grouping setting means editing
        // InterfaceSettingsState, GroupingSettingsState and both callback classes together.
        GroupingSettingsCard(
            state = GroupingSettingsState(
                simplifyGrouped = state.simplifyGrouped,
                showShortDescription = state.showShortDescription,
                shouldGroup = state.shouldGroup,
                showTableInGrouped = state.showTableInGrouped,
                groupOrdersByTable = state.groupOrdersByTable
            ),
            callbacks = GroupingSettingsCallbacks(
                onSimplifyGroupedChange = callbacks.onSimplifyGroupedChange,
                onShowShortDescriptionChange = callbacks.onShowShortDescriptionChange,
                onShouldGroupChange = callbacks.onShouldGroupChange,
                onShowTableInGroupedChange = callbacks.onShowTableInGroupedChange,
                onGroupOrdersByTableChange = callbacks.onGroupOrdersByTableChange
            ),
            settingsManager = settingsManager
        )
    }
}
