/*
 * Holds optional handlers, each null by default, that each receive a function: a close action, an
 * open action, or a Boolean query.
 */
package pt.xd.kitchendisplay.presentation.ui.main

data class ScaffoldDrawerCallbacks(
    val onCloseReady: ((() -> Unit) -> Unit)? = null,
    val onOpenReady: ((() -> Unit) -> Unit)? = null,
    val onStateProviderReady: ((() -> Boolean) -> Unit)? = null
)
