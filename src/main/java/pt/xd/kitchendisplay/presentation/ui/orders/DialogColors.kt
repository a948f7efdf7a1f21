package pt.xd.kitchendisplay.presentation.ui.orders

/** Colour constants shared across the order dialogs. */
private object DialogColors {

    /**
     * Packed ARGB, so the top byte FF makes the colour fully opaque.
     */
    const val PRIMARY_BLUE_COLOR: Long = 0xFF1976D2

    /** Alpha applied to scrim / overlay colors. */
    const val OVERLAY_ALPHA: Float = 0.35f

    /** Alpha applied to surface / card colors. */
    const val SURFACE_ALPHA: Float = 0.92f

    /** Luminance threshold. */
    const val LUMINANCE_THRESHOLD: Double = 0.5

    /** Relative luminance weights (ITU-R BT.601). */
    const val LUMINANCE_RED_WEIGHT: Double = 0.299
    /**
     * The three weights sum to 1.0, so the weighted result stays within the channel range.
     */
    const val LUMINANCE_GREEN_WEIGHT: Double = 0.587
    const val LUMINANCE_BLUE_WEIGHT: Double = 0.114
}
