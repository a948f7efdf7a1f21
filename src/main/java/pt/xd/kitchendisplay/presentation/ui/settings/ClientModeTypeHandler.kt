/*
 * Turns a client mode on or off from a type string, used as a (String) -> Unit callback.
 * Activation stores the type, saves a backup, records a pending navigation and forces eleven
 * display settings into both the caller's Compose states and SettingsManager. Deactivation copies
 * the backup into the Compose states only.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

class ClientModeTypeHandler(
    private val settingsManager: SettingsManager,
    private val showTimer: MutableState<Boolean>,
    private val timerDisplayMode: MutableState<String>,
    private val identificationMode: MutableState<String>,
    private val showExtenderType: MutableState<Boolean>,
    private val showCustomerName: MutableState<Boolean>,
    private val showExtraInfo: MutableState<Boolean>,
    private val showEmployee: MutableState<Boolean>,
    private val showArticles: MutableState<Boolean>,
    private val showDeliveryTime: MutableState<Boolean>,
    private val showOrderNumber: MutableState<Boolean>,
    private val orderByDeliveryTime: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(type: String) {
        // Only two cases act: a non-empty type while inactive activates, and an empty type while
        // active restores. Any other call does nothing, so moving from one type to another needs
        // an empty call first.
        if (settingsManager.isClientModeActive && type.isEmpty()) {
            // Deactivating - restore the saved backup
            val backup = settingsManager.restoreClientModeBackup()

            // Each of the eleven values comes from the backup object, and nothing in this branch
            // writes to SettingsManager.
            showTimer.value = backup.showTimer
            timerDisplayMode.value = backup.timerDisplayMode
            identificationMode.value = backup.identificationMode
            showExtenderType.value = backup.showExtenderType
            showCustomerName.value = backup.showCustomerName
            showExtraInfo.value = backup.showExtraInfo
            showEmployee.value = backup.showEmployee
            showArticles.value = backup.showArticles
            showDeliveryTime.value = backup.showDeliveryTime
            showOrderNumber.value = backup.showOrderNumber
            orderByDeliveryTime.value = backup.orderByDeliveryTime
        } else if (!settingsManager.isClientModeActive && type.isNotEmpty()) {
            // Activating - save backup, set flag, flip ALL settings at once
            settingsManager.clientModeType = type
            // Called before any setting below changes, so it runs while the pre-activation values
            // are still in place.
            settingsManager.saveClientModeBackup()
            settingsManager.setPendingClientModeNavigation(type)

            // Flip all settings immediately
            showTimer.value = false
            identificationMode.value = "none"
            showExtenderType.value = false
            showCustomerName.value = false
            showExtraInfo.value = false
            showEmployee.value = false
            showArticles.value = false
            showDeliveryTime.value = false
            orderByDeliveryTime.value = false
            // This is the one setting forced to true; every other flag becomes false and both mode
            // strings become "none".
            showOrderNumber.value = true
            timerDisplayMode.value = "none"

            // Update SettingsManager directly
            settingsManager.showTimer = false
            settingsManager.timerDisplayMode = "none"
            settingsManager.identificationMode = "none"
            settingsManager.showExtenderType = false
            settingsManager.showCustomerName = false
            settingsManager.showExtraInfo = false
            settingsManager.showEmployee = false
            settingsManager.showArticles = false
            settingsManager.showDeliveryTime = false
            settingsManager.orderByDeliveryTime = false
            settingsManager.showOrderNumber = true
        }
    }
}
