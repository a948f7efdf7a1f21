/*
 * Passes a new warning threshold Int straight to updateWarningThreshold, with no range check at
 * this point.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

internal class WarningThresholdChanged(
    val viewModel: ColorArticlesByTimeViewModel,
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        viewModel.updateWarningThreshold(value)
    }
}
