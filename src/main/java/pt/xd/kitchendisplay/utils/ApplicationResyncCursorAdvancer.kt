/*
 * Implements ResyncCursorAdvancer as a singleton by forwarding each call to the Application
 * obtained from the injected application context. The application is looked up through the getter
 * on every access rather than stored. Each method passes the event sequence id through unchanged.
 */
package pt.xd.kitchendisplay.utils

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import pt.xd.kitchendisplay.domain.sync.ResyncCursorAdvancer

@Singleton
class ApplicationResyncCursorAdvancer @Inject constructor(
    @ApplicationContext private val context: Context,
) : ResyncCursorAdvancer {

    private val application: Application
        get() = Application.get(context)

    override fun advance(eventSequenceId: Int) {
        application.advanceResyncCursor(eventSequenceId)
    }

    override fun reject(eventSequenceId: Int) {
        application.rejectResyncCursorSequence(eventSequenceId)
    }

    override fun isPendingRetry(eventSequenceId: Int): Boolean =
        application.isResyncSequencePendingRetry(eventSequenceId)

    override fun noteDuplicateProcessed(eventSequenceId: Int) {
        application.noteDuplicateSequence(eventSequenceId)
    }
}
