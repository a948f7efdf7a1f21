package pt.xd.kitchendisplay.presentation.ui.main

/**
 * The part of the clear-orders click that runs off the main thread, after the orders were cleared
 * and the view was reset.
 */
internal object StartActivityClearClickHandler {
    /**
     * Announces this display again, so the server sends what is still open.
     */
    suspend fun clearClickOnIo(activity: StartActivity) {
        ClearClickBroadcast(activity)()
    }
}
