package pt.xd.kitchendisplay.presentation.utils

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Classifies a step-card set as one of:
 *  - [Kind.COMPLETE_ALL_FRAGMENTS]: full completion of all fragments was requested and the
 *    selection covers every active fragment.
 *  - [Kind.COMPLETE_SINGLE_FRAGMENT]: full completion was requested and the selection covers the
 *    whole content of the clicked order.
 *  - [Kind.PARTIAL]: any other case, including an empty selection.
 */
object StepCardCompletionClassifier {

    enum class Kind {
        COMPLETE_ALL_FRAGMENTS,
        COMPLETE_SINGLE_FRAGMENT,
        PARTIAL,
    }

    fun classify(
        isFullCompletion: Boolean,
        completeAllFragments: Boolean,
        selectedContent: List<MobileKitchenOrderContent>,
        originalOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>?,
    ): Kind {
        // An empty selection is always partial, even when full completion is requested.
        if (selectedContent.isEmpty()) return Kind.PARTIAL

        val coversAllActiveFragments = StepOrderOperations.selectionCoversAllActiveFragments(
            selectedContent,
            originalOrder,
            receivedOrders,
        )
        val coversClickedFragmentContent = StepOrderOperations.selectionCoversWholeContent(
            selectedContent,
            originalOrder.content,
        )

        // All-fragment completion is tested first. If it was requested but not every active
        // fragment is covered, covering the clicked order's content still gives a single-fragment
        // completion.
        return when {
            isFullCompletion && completeAllFragments && coversAllActiveFragments ->
                Kind.COMPLETE_ALL_FRAGMENTS

            isFullCompletion && coversClickedFragmentContent ->
                Kind.COMPLETE_SINGLE_FRAGMENT

            else ->
                Kind.PARTIAL
        }
    }
}
