package pt.xd.kitchendisplay.domain.sync

/**
 * Runs message handler work in the background and back on the main thread.
 */
interface MessageHandlerExecution {
    /**
     * `runOnMain` takes a non-suspending block, so suspending work belongs in `launchBackground`.
     */
    fun launchBackground(block: suspend () -> Unit)
    fun runOnMain(block: () -> Unit)
}
