package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Matches a content line whose non-empty guid, linked guid, or tracking identifier is already
 * present in the corresponding existing sets.
 */
class ExistingContentFilter(
    private val existingGuids: Set<String>,
    private val existingLinkedToGuids: Set<String>,
    private val existingTrackingIds: Set<String>
) : (MobileKitchenOrderContent) -> Boolean {
    override fun invoke(content: MobileKitchenOrderContent): Boolean {
        // Empty identifiers are treated as missing
        val guid = content.guid?.takeIf { it.isNotEmpty() }
        val linkedToGuid = content.linkedToGuid?.takeIf { it.isNotEmpty() }
        val trackingId = content.trackingId?.takeIf { it.isNotEmpty() }
        // Guid and linked guid are each checked against both guid sets, so a line matches whether
        // it is, or links to, an existing line. Tracking ids match only tracking ids.
        return (guid != null && (guid in existingGuids || guid in existingLinkedToGuids)) ||
            (linkedToGuid != null && (linkedToGuid in existingGuids || linkedToGuid in existingLinkedToGuids)) ||
            (trackingId != null && trackingId in existingTrackingIds)
    }
}
