/*
 * Sends a picked Color straight to updateGreenColor on the view model, so it can serve as a
 * (Color) -> Unit callback.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.ui.graphics.Color
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

internal class GreenColorChanged(
    val viewModel: ColorArticlesByTimeViewModel,
) : Function1<Color, Unit> {
    override fun invoke(value: Color) {
        viewModel.updateGreenColor(value)
    }
}
