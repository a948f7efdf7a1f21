package pt.xd.kitchendisplay.domain.usecase

/**
 * Result of processing a single order.
 */
sealed class OrderProcessingResult {
    /** Order was processed */
    object Processed : OrderProcessingResult()

    /** Order was filtered out */
    object Filtered : OrderProcessingResult()
}
