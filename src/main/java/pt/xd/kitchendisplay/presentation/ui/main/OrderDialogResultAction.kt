/*
 * Order dialog outcome; the resolver picks the first true flag, else None.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal enum class OrderDialogResultAction {
    StepAdvance,
    StepBack,
    Restore,
    Complete,
    None
}
