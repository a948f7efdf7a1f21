/*
 * Groups two Compose focus requesters with a flag and its setter, passed around as one value.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.ui.focus.FocusRequester

data class DrawerFocusState(
    val smartConnectFocusRequester: FocusRequester,
    val mainContentFocusRequester: FocusRequester,
    val shouldFocusSmartConnect: Boolean,
    val setShouldFocusSmartConnect: (Boolean) -> Unit
)
