package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileBoardZone

/**
 * Interface for the zones repository.
 * Defines the contract for loading board zones.
 */
interface IZonesRepository {

    /**
     * Loads the board zones.
     *
     * @param token Authentication token
     * @return Result containing the list of zones or an error
     */
    suspend fun loadZones(token: String): Result<List<MobileBoardZone>>
}
