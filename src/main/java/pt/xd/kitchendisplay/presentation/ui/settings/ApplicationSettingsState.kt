package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Values shown by the application settings screen. Each toggle writes both this state and
 * SettingsManager, so the screen and the stored setting agree.
 */
data class ApplicationSettingsState(
    val beep: Boolean,
    val checkAllChildren: Boolean,
    val handleComplementsAsIndependentItems: Boolean,
    val alsoRemoveOriginal: Boolean,
    val printItemsOnOneTicket: Boolean,
    val standardViewStepBehavior: Boolean,
    val demoMode: Boolean,
    val completeOrderAction: String,
    val transferActionMode: String,
    val anulationActionMode: String
)
