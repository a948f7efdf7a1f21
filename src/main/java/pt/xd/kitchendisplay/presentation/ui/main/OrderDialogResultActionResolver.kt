package pt.xd.kitchendisplay.presentation.ui.main

/**
 * Resolves the result action that should be applied to the main UI state.
 */
internal object OrderDialogResultActionResolver {
    fun resolve(
        isStepAdvance: Boolean,
        isStepBack: Boolean,
        isRestore: Boolean,
        isCompleted: Boolean
    ): OrderDialogResultAction {
        // The first true flag wins. For example, isStepAdvance and isCompleted both true gives
        // StepAdvance, not Complete.
        return when {
            isStepAdvance -> OrderDialogResultAction.StepAdvance
            isStepBack -> OrderDialogResultAction.StepBack
            isRestore -> OrderDialogResultAction.Restore
            isCompleted -> OrderDialogResultAction.Complete
            else -> OrderDialogResultAction.None
        }
    }
}
