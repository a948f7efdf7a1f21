package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.xdmapi.AppLogger
import kotlin.coroutines.cancellation.CancellationException

/**
 * A failed write is only logged and never rethrown, so onPersisted runs whether or not the write
 * succeeded. Cancellation is rethrown.
 */
internal suspend fun writeToRepositoryThen(
    write: suspend (OrdersRepository) -> Unit,
    repository: OrdersRepository,
    onPersisted: (() -> Unit)?
) {
    try {
        write(repository)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.logError(
            R.string.log_failed_remove_order_from_repository,
            e.message ?: e.javaClass.simpleName,
            throwable = e
        )
    }
    onPersisted?.invoke()
}
