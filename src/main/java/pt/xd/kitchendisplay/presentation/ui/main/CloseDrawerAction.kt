/*
 * Holds one DrawerState and closes its drawer when invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.material3.DrawerState

/**
 * Closes the navigation drawer
 */
class CloseDrawerAction(
    private val drawerState: DrawerState
) {
    suspend operator fun invoke() {
        // Suspends until the drawer has finished closing, so callers need a coroutine.
        drawerState.close()
    }
}
