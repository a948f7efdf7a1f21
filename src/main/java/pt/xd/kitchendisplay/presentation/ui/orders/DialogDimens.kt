package pt.xd.kitchendisplay.presentation.ui.orders

/** Screen-size-adaptive dimensions used by the order dialogs. */
private object DialogDimens {

    const val SCREEN_WIDTH_LARGE: Float = 1600f
    const val SCREEN_WIDTH_MEDIUM: Float = 1200f
    const val SCREEN_WIDTH_SMALL: Float = 960f

    /**
     * Larger screen widths pair with smaller fractions, e.g. 1600 × 0.32 = 512 and 960 × 0.48 =
     * 460.8.
     */
    const val WIDTH_FRACTION_LARGE: Float = 0.32f
    const val WIDTH_FRACTION_MEDIUM: Float = 0.40f
    const val WIDTH_FRACTION_SMALL: Float = 0.48f
    const val WIDTH_FRACTION_DEFAULT: Float = 0.60f

    /** Quantity contributed by a single order item. */
    const val INDIVIDUAL_QUANTITY: Double = 1.0
}
