/*
 * Shows and edits the automatic refresh interval. RefreshTimeConfigScreen draws everything from a
 * RefreshTimeConfigState and reports slider moves, Reset, Save and Back through callbacks, so the
 * caller owns both the value and the saving. HandleSaveResult watches the same state and turns a
 * finished save or an error into calls on the caller's handlers. While isSaving is true, the
 * slider and both buttons are disabled.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.ui.components.SliderWithSteppers
import pt.xd.kitchendisplay.presentation.utils.RefreshTimeConstants
import pt.xd.kitchendisplay.presentation.utils.TimeFormatUtils
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.RefreshTimeConfigState

/**
 * Reacts to the outcome of a save: a successful save hands the stored seconds to onSaveSuccess,
 * an error message goes to onError. Runs again only when either outcome changes.
 */
@Composable
fun HandleSaveResult(
    uiState: RefreshTimeConfigState,
    onSaveSuccess: (Int) -> Unit,
    onError: (String) -> Unit
) {
    // Keyed on the two outcome fields only. The same error message twice in a row calls onError
    // once, unless errorMessage changes in between, for example to null. One run can call both
    // handlers if saveSuccess is true and an error is set.
    LaunchedEffect(uiState.saveSuccess, uiState.errorMessage) {
        // Comparing with true makes a null saveSuccess act like false, so neither reports
        // anything.
        if (uiState.saveSuccess == true) {
            // The seconds go through TimeFormatUtils.clampRefreshTime before being handed on,
            // instead of the raw state value.
            onSaveSuccess(TimeFormatUtils.clampRefreshTime(uiState.refreshTimeSeconds))
        }
        uiState.errorMessage?.let(onError)
    }
}

/**
 * Slider for the refresh interval. Nothing is stored until Save; Reset only moves the slider back
 * to the default value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshTimeConfigScreen(
    uiState: RefreshTimeConfigState,
    onSliderValueChange: (Float) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onReset: () -> Unit
) {
    // formatRefreshTime takes a Context, so the context is read here during composition and reused
    // for the current, minimum and maximum labels.
    val context = LocalContext.current
    val dimens = responsiveDimens()

    // The title and back icon are fixed white against Palette.blue700, so they do not follow the
    // colour scheme.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.refresh_time_config_title), color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.content_description_back), tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Palette.blue700)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(vertical = dimens.paddingLarge)
        ) {
            SettingsCard {
                Text(
                    text = stringResource(R.string.refresh_time_config_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = dimens.textMedium
                )
                Spacer(modifier = Modifier.height(dimens.paddingLarge))
                Text(
                    text = stringResource(R.string.refresh_time_current_value),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = dimens.textLarge,
                    fontWeight = FontWeight.Medium
                )
                // This is uiState.refreshTimeSeconds, the value the slider edits. Since nothing is
                // stored until Save, it can differ from the stored interval.
                Text(
                    text = stringResource(
                        R.string.refresh_time_current_value_display,
                        TimeFormatUtils.formatRefreshTime(context, uiState.refreshTimeSeconds)
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = dimens.textXLarge,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(dimens.paddingMedium))
                // The slider is controlled: it shows uiState.refreshTimeSeconds and passes each
                // move up as a Float. It moves only when the caller writes a new value into the
                // state, and the caller turns that Float back into whole seconds.
                SliderWithSteppers(
                    value = uiState.refreshTimeSeconds.toFloat(),
                    onValueChange = onSliderValueChange,
                    valueRange = RefreshTimeConstants.MIN_SECONDS.toFloat()..RefreshTimeConstants.MAX_SECONDS.toFloat(),
                    step = RefreshTimeConstants.STEP_SECONDS.toFloat(),
                    modifier = Modifier.fillMaxWidth(),
                    steps = RefreshTimeConstants.SLIDER_STEPS,
                    enabled = !uiState.isSaving
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The end labels use the same MIN_SECONDS and MAX_SECONDS as the slider range,
                    // so they stay in step with it if those constants change.
                    Text(
                        text = stringResource(R.string.refresh_time_min_value, TimeFormatUtils.formatRefreshTime(context, RefreshTimeConstants.MIN_SECONDS)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = dimens.textSmall
                    )
                    Text(
                        text = stringResource(R.string.refresh_time_max_value, TimeFormatUtils.formatRefreshTime(context, RefreshTimeConstants.MAX_SECONDS)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = dimens.textSmall
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimens.paddingXLarge, vertical = dimens.paddingLarge),
                horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium)
            ) {
                // Both buttons, like the slider, are disabled while isSaving is true, so no new
                // value or second save can start while one is under way.
                OutlinedButton(
                    onClick = onReset,
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.isSaving
                ) {
                    Text(stringResource(R.string.refresh_time_reset_to_default))
                }
                // Save passes no value; the caller saves what its state holds.
                Button(
                    onClick = onSave,
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.isSaving
                ) {
                    Text(stringResource(R.string.save), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
