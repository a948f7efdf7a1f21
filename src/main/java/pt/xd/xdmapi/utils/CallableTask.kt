package pt.xd.xdmapi.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable

/**
 * Runs a task on a background thread and hands its result, or the exception it threw, to the
 * callback on the main thread.
 */
object CallableTask {
    fun <T> invoke(task: Callable<T>, callback: TaskCallback<T>) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val result = task.call()
                mainHandler.post { callback.success(result) }
            } catch (e: Exception) {
                mainHandler.post { callback.error(e) }
            }
        }.start()
    }
}
