package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.material3.DrawerState

/**
 * Checks if drawer is currently open
 */
class IsDrawerOpenCheck(
    private val drawerState: DrawerState
) : () -> Boolean {
    /**
     * A plain, non-suspending read, so it can be called outside coroutines.
     */
    override fun invoke(): Boolean = drawerState.isOpen
}
