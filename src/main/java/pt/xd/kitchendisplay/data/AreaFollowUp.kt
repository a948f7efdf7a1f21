package pt.xd.kitchendisplay.data

/**
 * Follow-up counts for one area.
 *
 * @property areaId The area the entry refers to.
 * @property nextStageId The next stage for [areaId].
 * @property remaining Number of items still remaining for [areaId].
 */
data class AreaFollowUp(
    val areaId: Int,
    val nextStageId: Int,
    val remaining: Int,
)
