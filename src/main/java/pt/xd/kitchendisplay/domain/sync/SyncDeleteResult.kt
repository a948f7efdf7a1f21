package pt.xd.kitchendisplay.domain.sync

/**
 * Outcome of processing a sync delete.
 */
sealed class SyncDeleteResult {
    /**
     * GUIDs of the items the delete marked completed.
     */
    data class ItemsCompleted(val guids: Set<String>) : SyncDeleteResult()
    data object HeaderOnlyUpdated : SyncDeleteResult()
    data object IgnoredDuplicate : SyncDeleteResult()
}
