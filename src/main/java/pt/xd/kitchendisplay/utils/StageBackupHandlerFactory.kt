/*
 * Creates a new Handler bound to the main looper on every call.
 */
package pt.xd.kitchendisplay.utils

import android.os.Handler
import android.os.Looper

private object StageBackupHandlerFactory : () -> Handler {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
