/*
 * Immutable settings screen state: refresh interval, defaulting to 30 seconds, plus a loading
 * flag.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

data class ApplicationSettingsState(
    val refreshTimeSeconds: Int = 30,
    val isLoadingData: Boolean = false
)
