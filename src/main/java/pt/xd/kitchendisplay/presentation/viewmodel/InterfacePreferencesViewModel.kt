/*
 * Exposes the app's interface display settings as one immutable snapshot that the UI can observe,
 * rebuilt whenever a watched key changes in the default SharedPreferences. The snapshot is read
 * once at construction. readPreferences is then called again from the change callback, which is
 * registered in init and removed in onCleared. Values come from SettingsManager; this class only
 * decides when to re-read them.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

class InterfacePreferencesViewModel(application: Application) : AndroidViewModel(application),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val settingsManager = SettingsManager(application)
    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * The initial snapshot comes from readPreferences during construction. This works only because
     * settingsManager is declared above and is therefore already set; moving this line above it
     * would read through an unset field.
     */
    private val _preferences = MutableStateFlow(readPreferences())
    val preferences: StateFlow<InterfacePreferences> = _preferences.asStateFlow()

    /**
     * Only changes to these keys cause a re-read, and all other keys are ignored. A setting added
     * to readPreferences needs its key here too, or the snapshot stays stale until some other
     * listed key changes.
     */
    private val relevantKeys = setOf(
        "pref_key_orderbypreparationtime",
        "pref_key_prepareproductsbytime",
        "pref_key_forceorderbytime",
        "pref_key_order_sort_ascending",
        "pref_key_showtimer",
        "pref_key_showidentification",
        "pref_key_showextendertype",
        "pref_key_showcustomername",
        "pref_key_showextrainfo",
        "pref_key_showordernumber",
        "pref_key_order_number_display_mode",
        "pref_key_showemployee",
        "pref_key_simplifygrouped",
        "pref_key_showshortdescription",
        "pref_key_shouldgroup",
        "pref_key_showtableingrouped",
        "pref_key_voidpriority",
        "swap_time_table",
        "pref_key_theme",
        "pref_key_showarticles",
        "pref_key_showdeliverytime",
        "pref_key_showdeliverydate",
        "pref_key_orderbydeliverytime",
        "pref_key_identification_mode",
        "pref_key_standard_view_step_behavior",
        "pref_key_group_orders_by_table",
        "pref_key_strikethrough_on_complete",
        "pref_key_timer_display_mode",
        "pref_key_show_top_bar_clock",
    )

    init {
        // The listener is registered after all property initialisers have run, so relevantKeys is
        // already set when the first callback arrives.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key, or one not in the set, leaves the snapshot unchanged.
        if (key != null && key in relevantKeys) {
            // Rebuilds the whole snapshot rather than patching one field. StateFlow only emits to
            // collectors when the new value is not equal to the current one.
            _preferences.value = readPreferences()
        }
    }

    override fun onCleared() {
        // Stops the callback from updating a flow nobody collects once the ViewModel is cleared.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onCleared()
    }

    /**
     * Reads every field fresh from SettingsManager on each call, so one changed key still costs a
     * full read of all settings.
     */
    private fun readPreferences(): InterfacePreferences = InterfacePreferences(
        orderByPreparationTime = settingsManager.orderByPreparationTime,
        prepareProductsByTime = settingsManager.prepareProductsByTime,
        forceOrderByTime = settingsManager.forceOrderByTime,
        orderSortAscending = settingsManager.orderSortAscending,
        showTimer = settingsManager.showTimer,
        showIdentification = settingsManager.showIdentification,
        identificationMode = settingsManager.identificationMode,
        showExtenderType = settingsManager.showExtenderType,
        showCustomerName = settingsManager.showCustomerName,
        showExtraInfo = settingsManager.showExtraInfo,
        showOrderNumber = settingsManager.showOrderNumber,
        orderNumberDisplayMode = settingsManager.orderNumberDisplayMode,
        showEmployee = settingsManager.showEmployee,
        simplifyGrouped = settingsManager.simplifyGrouped,
        showShortDescription = settingsManager.showShortDescription,
        shouldGroup = settingsManager.shouldGroup,
        showTableInGrouped = settingsManager.showTableInGrouped,
        voidPriority = settingsManager.voidPriority,
        swapTimeTable = settingsManager.swapTimeTable,
        theme = settingsManager.theme,
        showArticles = settingsManager.showArticles,
        showDeliveryTime = settingsManager.showDeliveryTime,
        showDeliveryDate = settingsManager.showDeliveryDate,
        orderByDeliveryTime = settingsManager.orderByDeliveryTime,
        standardViewStepBehavior = settingsManager.standardViewStepBehavior,
        groupOrdersByTable = settingsManager.groupOrdersByTable,
        strikethroughOnComplete = settingsManager.strikethroughOnComplete,
        timerDisplayMode = settingsManager.timerDisplayMode,
        showTopBarClock = settingsManager.showTopBarClock,
    )
}
