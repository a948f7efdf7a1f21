/*
 * Flips one DrawerState: opens it when closed and closes it otherwise.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.material3.DrawerState

/**
 * Toggles drawer state between open and closed
 */
class ToggleDrawerAction(
    private val drawerState: DrawerState
) {
    suspend operator fun invoke() {
        if (drawerState.isClosed) {
            drawerState.open()
        } else {
            // Suspends until the drawer settles closed.
            drawerState.close()
        }
    }
}
