/*
 * Moves input focus between a drawer's smart-connect target and the main content as a Material3
 * drawer opens and closes. rememberFocusState keeps two focus requesters and a flag saying whether
 * the next open should focus smart-connect. SetupDrawerCallbacks gives the parent open and close
 * lambdas, and the open lambda sets that flag before opening. SetupFocusEffect watches the drawer
 * value and, after a short delay, requests focus on one target or the other. Both setup calls
 * should receive the same DrawerFocusState.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

object DrawerFocusManager {
    
    @Composable
    fun rememberFocusState(): DrawerFocusState {
        val smartConnectFocusRequester = remember { FocusRequester() }
        val mainContentFocusRequester = remember { FocusRequester() }
        // The returned state carries the flag's value as read in this composition, and writes go
        // through the remembered setter below.
        var shouldFocusSmartConnect by remember { mutableStateOf(false) }
        return DrawerFocusState(
            smartConnectFocusRequester = smartConnectFocusRequester,
            mainContentFocusRequester = mainContentFocusRequester,
            shouldFocusSmartConnect = shouldFocusSmartConnect,
            setShouldFocusSmartConnect = remember {
                { value: Boolean ->
                    shouldFocusSmartConnect = value
                }
            }
        )
    }

    @Composable
    fun SetupFocusEffect(
        drawerState: DrawerState,
        focusState: DrawerFocusState
    ) {
        LaunchedEffect(drawerState) {
            snapshotFlow { drawerState.currentValue }
                .distinctUntilChanged()
                .collect { currentValue ->
                    handleDrawerValueChange(currentValue, focusState)
                }
        }
    }

    @Composable
    fun SetupDrawerCallbacks(
        drawerState: DrawerState,
        scope: CoroutineScope,
        focusState: DrawerFocusState,
        onDrawerCloseCallbackReady: ((() -> Unit) -> Unit)?,
        onDrawerOpenCallbackReady: ((() -> Unit) -> Unit)?
    ) {
        val closeDrawer: () -> Unit = remember(drawerState, scope) {
            {
                scope.launch {
                    // The isOpen and isClosed guards make each lambda do nothing when the drawer
                    // is already in the target state.
                    if (drawerState.isOpen) {
                        drawerState.close()
                    }
                }
            }
        }

        val openDrawer: () -> Unit = remember(drawerState, scope, focusState) {
            {
                // The flag is set before the open starts, so the Open handler asks for
                // smart-connect focus. An open by swipe leaves the flag false, so focus stays
                // where it is.
                focusState.setShouldFocusSmartConnect(true)
                scope.launch {
                    if (drawerState.isClosed) {
                        drawerState.open()
                    }
                }
            }
        }

        // Keyed on drawerState, so the parent receives the lambdas once for each drawer instance.
        LaunchedEffect(drawerState) {
            onDrawerCloseCallbackReady?.invoke(closeDrawer)
            onDrawerOpenCallbackReady?.invoke(openDrawer)
        }
    }

    private suspend fun handleDrawerValueChange(
        currentValue: DrawerValue,
        focusState: DrawerFocusState
    ) {
        when (currentValue) {
            DrawerValue.Open -> handleDrawerOpen(focusState)
            DrawerValue.Closed -> handleDrawerClosed(focusState)
        }
    }

    private suspend fun handleDrawerOpen(focusState: DrawerFocusState) {
        if (!focusState.shouldFocusSmartConnect) return
        
        // The delay gives the drawer content time to compose. Compose's requestFocus throws when
        // the requester is not attached, and runCatching discards that error.
        delay(FOCUS_DELAY_OPEN)
        runCatching {
            focusState.smartConnectFocusRequester.requestFocus()
        }
    }

    private suspend fun handleDrawerClosed(focusState: DrawerFocusState) {
        // Clearing the flag on every close means only an open through openDrawer moves focus into
        // the drawer.
        focusState.setShouldFocusSmartConnect(false)
        delay(FOCUS_DELAY_CLOSED)
        runCatching {
            focusState.mainContentFocusRequester.requestFocus()
        }
    }

    /**
     * Both delays are in milliseconds.
     */
    private const val FOCUS_DELAY_OPEN = 150L
    private const val FOCUS_DELAY_CLOSED = 100L
}
