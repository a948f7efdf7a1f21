package pt.xd.xdmapi.utils

/**
 * Outcome of a CallableTask, delivered on the main thread.
 */
interface TaskCallback<T> {
    fun success(result: T)
    fun error(e: Exception)
}
