/*
 * Runs message-handler work as coroutines in the given scope, using the scope's own context for
 * background blocks and the supplied dispatcher for main blocks.
 */
package pt.xd.kitchendisplay.domain.sync

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CoroutineMessageHandlerExecution(
    private val scope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher
) : MessageHandlerExecution {
    override fun launchBackground(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    /**
     * Returns at once without waiting; the block runs later on mainDispatcher.
     */
    override fun runOnMain(block: () -> Unit) {
        scope.launch(mainDispatcher) { block() }
    }
}
