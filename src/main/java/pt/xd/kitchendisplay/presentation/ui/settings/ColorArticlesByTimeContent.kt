/*
 * Draws the action area of the article-colouring settings screen: a row with a cancel button and a
 * save button, then a full-width reset button below it. The button labels come in as composable
 * slots, and clicks go through small function objects that call the view model. The save button
 * reads uiState on each recomposition, so its enabled state follows the view model's hasChanges
 * and isValid flags.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.theme.AppColors
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeState
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

/**
 * Holds everything the buttons need, so invoke takes no arguments and can be called like a
 * composable function.
 */
internal class ColorArticlesByTimeContent(
    val dimens: ResponsiveDimens,
    val appColors: AppColors,
    val onBackClick: () -> Unit,
    val viewModel: ColorArticlesByTimeViewModel,
    val uiState: State<ColorArticlesByTimeState>,
    val cancelContent: @Composable RowScope.() -> Unit,
    val saveContent: @Composable RowScope.() -> Unit,
    val resetContent: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The outer padding frames both button rows, so the reset button lines up with the edges
        // of the cancel and save pair.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dimens.paddingLarge, vertical = dimens.paddingMedium),
        ) {
            // Both buttons use weight(1f), so they split the row width equally, with paddingMedium
            // between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only calls onBackClick and never saveColors, so leaving this way does not
                // persist edits.
                OutlinedButton(
                    onClick = onBackClick,
                    modifier = Modifier.weight(1f),
                    enabled = true,
                    shape = ButtonDefaults.outlinedShape,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = appColors.buttonCancelText),
                    elevation = null,
                    contentPadding = ButtonDefaults.ContentPadding,
                    content = cancelContent,
                )
                // Saving is only possible when there are valid, unsaved changes
                Button(
                    onClick = SaveAndBackClick(viewModel, onBackClick),
                    modifier = Modifier.weight(1f),
                    enabled = uiState.value.hasChanges && uiState.value.isValid,
                    shape = ButtonDefaults.shape,
                    colors = ButtonDefaults
                        .buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = appColors.buttonSaveText, disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant, disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant),
                    border = null,
                    contentPadding = ButtonDefaults.ContentPadding,
                    content = saveContent,
                )
            }
            // Keeps the reset button visually apart from the cancel and save row.
            Spacer(modifier = Modifier.height(dimens.paddingSmall))
            // Reset stays on the screen, because ResetToDefaultsClick calls resetToDefaults and
            // never onBackClick, and it is enabled whether or not there are changes.
            OutlinedButton(
                onClick = ResetToDefaultsClick(viewModel),
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                shape = ButtonDefaults.outlinedShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = appColors.buttonResetText),
                elevation = null,
                contentPadding = ButtonDefaults.ContentPadding,
                content = resetContent,
            )
        }
    }
}
