/*
 * Builds the green, yellow and red rows of the color-by-time settings list as a function applied
 * to a LazyListScope. Each row is a ColorSelectorCard whose text, color and threshold come from
 * the current uiState value, and whose edits go back to the view model through callbacks. The
 * green and yellow rows carry the warning and critical thresholds respectively, while the red row
 * receives no threshold.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeState
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

/**
 * Because it is a (LazyListScope) -> Unit, an instance can be passed directly as the content of a
 * lazy column.
 */
internal class ColorArticlesByTimeLazyContent(
    private val dimens: ResponsiveDimens,
    private val uiState: State<ColorArticlesByTimeState>,
    private val viewModel: ColorArticlesByTimeViewModel,
) : (LazyListScope) -> Unit {
    /**
     * Adds the items in a fixed order, so green always sits above yellow and yellow above red.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Green Color Card
        lazyColumn.item {
            // warningThreshold both picks the plural form and fills the text, so a threshold of 1
            // selects the singular wording.
            ColorSelectorCard(
                label = pluralStringResource(R.plurals.color_green_label, uiState.value.warningThreshold, uiState.value.warningThreshold),
                description = pluralStringResource(R.plurals.color_green_desc, uiState.value.warningThreshold, uiState.value.warningThreshold),
                color = uiState.value.greenColor,
                onColorChange = GreenColorChanged(viewModel),
                dimens = dimens,
                timeThreshold = uiState.value.warningThreshold,
                onTimeThresholdChange = WarningThresholdChanged(viewModel),
                timeThresholdError = resolveThresholdError(uiState.value.warningThresholdError, uiState.value.warningThreshold)
            )
        }

        // Yellow Color Card
        lazyColumn.item {
            // Here criticalThreshold picks the plural form, while both thresholds are format
            // arguments, so the text can show the span from the warning threshold to the critical
            // one.
            ColorSelectorCard(
                label = pluralStringResource(R.plurals.color_yellow_label, uiState.value.criticalThreshold, uiState.value.warningThreshold, uiState.value.criticalThreshold),
                description = pluralStringResource(R.plurals.color_yellow_desc, uiState.value.criticalThreshold, uiState.value.warningThreshold, uiState.value.criticalThreshold),
                color = uiState.value.yellowColor,
                onColorChange = { viewModel.updateYellowColor(it) },
                dimens = dimens,
                timeThreshold = uiState.value.criticalThreshold,
                onTimeThresholdChange = { viewModel.updateCriticalThreshold(it) },
                timeThresholdError = resolveThresholdError(uiState.value.criticalThresholdError, uiState.value.warningThreshold)
            )
        }

        // Red Color Card (no threshold)
        lazyColumn.item {
            // This card gets no threshold or threshold callback; criticalThreshold only feeds its
            // label and description, and the label uses a plain string rather than a plural.
            ColorSelectorCard(
                label = stringResource(R.string.color_red_label, uiState.value.criticalThreshold),
                description = pluralStringResource(R.plurals.color_red_desc, uiState.value.criticalThreshold, uiState.value.criticalThreshold),
                color = uiState.value.redColor,
                onColorChange = { viewModel.updateRedColor(it) },
                dimens = dimens
            )
        }
    }
}
