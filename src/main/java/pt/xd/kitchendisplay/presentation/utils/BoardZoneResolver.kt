/*
 * Resolves a table number to a zone display name. Zones come from OfflineDataProvider, and any
 * exception there yields an empty list. An empty list, or no matching zone, falls back to fixed
 * legacy ranges. Zones are scanned by ascending initialValue then id, and the first valid range
 * that contains the table wins.
 */
package pt.xd.kitchendisplay.presentation.utils

import android.content.Context
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.xdmapi.entities.MobileBoardZone

/**
 * Display name for a table number using board zones from the offline data provider.
 * Zones are matched by contiguous ranges; order is by [MobileBoardZone.initialValue] then id.
 * Falls back to fixed legacy ranges when no zone matches.
 */
object BoardZoneResolver {

    fun zoneDisplayNameForTable(context: Context, tableNumber: Int): String {
        val zones = try {
            OfflineDataProvider(context).getAllBoardZones()
        } catch (_: Exception) {
            emptyList<MobileBoardZone>()
        }
        return zoneDisplayNameForTable(context, zones, tableNumber)
    }

    fun zoneDisplayNameForTable(context: Context, zones: List<MobileBoardZone>, tableNumber: Int): String {
        if (zones.isEmpty()) {
            return legacyZoneDisplayName(context, tableNumber)
        }
        val sorted = zones.sortedWith(compareBy({ it.initialValue }, { it.id }))
        for (zone in sorted) {
            if (!zone.isActiveRange()) continue
            // Bounds are inclusive. With zones 1..10 named Bar and 5..20 unnamed with id 7, table
            // 8 gives Bar and table 15 gives the default format for id 7.
            if (tableNumber >= zone.initialValue && tableNumber <= zone.finalValue) {
                val name = zone.name?.trim().orEmpty()
                if (name.isNotEmpty()) {
                    return name
                }
                return context.getString(R.string.zone_default_name_format, zone.id)
            }
        }
        return legacyZoneDisplayName(context, tableNumber)
    }

    private fun MobileBoardZone.isActiveRange(): Boolean {
        // Inverted ranges and 0..0 are skipped.
        if (finalValue < initialValue) return false
        if (initialValue == 0 && finalValue == 0) return false
        return true
    }

    /**
     * Tables 0 and below fall to the takeaway name.
     */
    private fun legacyZoneDisplayName(context: Context, tableNumber: Int): String = when (tableNumber) {
        in 1..20 -> context.getString(R.string.zone_main_room)
        in 21..40 -> context.getString(R.string.zone_terrace)
        in 41..60 -> context.getString(R.string.zone_private_room)
        in 61..Int.MAX_VALUE -> context.getString(R.string.zone_vip)
        else -> context.getString(R.string.zone_takeaway)
    }
}
