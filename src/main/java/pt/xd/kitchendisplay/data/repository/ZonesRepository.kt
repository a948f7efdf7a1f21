/*
 * Serves zone lists through the IZonesRepository contract, running each load on the injected IO
 * dispatcher and wrapping the outcome in a Result for the caller.
 */
package pt.xd.kitchendisplay.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileBoardZone

/**
 * Concrete implementation of [IZonesRepository].
 */
@Singleton
class ZonesRepository @Inject constructor(
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) : IZonesRepository {

    /**
     * The token is not read here; the result is produced on the IO dispatcher and returned to the
     * suspended caller.
     */
    override suspend fun loadZones(token: String): Result<List<MobileBoardZone>> = withContext(ioDispatcher) {
        try {
            // Stub — no API call, always yields an empty zone list.
            Result.success(emptyList())
        } catch (e: Exception) {
            // Logs with code 0, then returns the exception inside a failed Result instead of
            // throwing it.
            AppLogger.logError(0, "Failed to load zones: ${e.message}", e)
            Result.failure(e)
        }
    }
}
