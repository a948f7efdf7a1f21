/*
 * Turns a Boolean callback, such as a toggle, into a call to updateColorCardBackground on the view
 * model.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

internal class ColorCardBackgroundChanged(
    val viewModel: ColorArticlesByTimeViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        viewModel.updateColorCardBackground(value)
    }
}
