/*
 * Pairs a loading flag with log text, defaulting to false and empty.
 */
package pt.xd.kitchendisplay.presentation.ui.support

data class LogLoadingState(
    val isLoading: Boolean = false,
    val logContent: String = ""
)
