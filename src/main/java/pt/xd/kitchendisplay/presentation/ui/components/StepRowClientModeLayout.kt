package pt.xd.kitchendisplay.presentation.ui.components

object StepRowClientModeLayout {

    private const val KITCHEN_CARD_WIDTH_DP = 300f
    private const val MIN_HEIGHT_BASED_DP = 120f
    private const val MAX_IDEAL_CARD_DP = 280f
    private const val WIDTH_RATIO = 0.28f
    private const val HEIGHT_RATIO = 0.92f
    private const val MIN_WIDTH_CAP_DP = 140f

    // In client mode the card width is the smallest of a height-based target,
    // a width-based target and the capped ideal width; otherwise the kitchen width is used.
    fun cardWidthDp(
        isClientMode: Boolean,
        availableWidthDp: Float,
        availableHeightDp: Float,
        paddingMediumDp: Float,
        idealCardWidthDp: Float,
        kitchenCardWidthDp: Float = KITCHEN_CARD_WIDTH_DP
    ): Float {
        if (!isClientMode) return kitchenCardWidthDp
        val targetByHeight = (availableHeightDp * HEIGHT_RATIO).coerceAtLeast(MIN_HEIGHT_BASED_DP)
        // Both side paddings are removed before the ratio. The 140 floor applies to this target
        // alone, so the result can still be smaller.
        val targetByWidth =
            ((availableWidthDp - paddingMediumDp * 2f) * WIDTH_RATIO).coerceAtLeast(MIN_WIDTH_CAP_DP)
        // Example: height 400, width 800, padding 16 and ideal 300 give min(368, 215.04, 280) =
        // 215.04.
        return minOf(
            targetByHeight,
            targetByWidth,
            idealCardWidthDp.coerceAtMost(MAX_IDEAL_CARD_DP)
        )
    }
}
