package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.ui.components.ColorWheel
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens
import pt.xd.kitchendisplay.presentation.utils.colorToHsvArray
import pt.xd.kitchendisplay.presentation.utils.getContrastTextColor
import pt.xd.kitchendisplay.presentation.utils.isWhiteOrBlack
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.utils.toHexString
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

/**
 * Main screen for configuring which element gets colored by article time.
 *
 * Displays two radio options (Articles or Card) and allows configuring
 * the target element's color along with time thresholds and colors.
 *
 * @param onBackClick Callback when back button is pressed.
 * @param modifier Modifier for the root layout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorArticlesByTimeScreen(onBackClick: () -> Unit, modifier: Modifier = Modifier) {
    val viewModel: ColorArticlesByTimeViewModel = hiltViewModel()
    val dimens = responsiveDimens()
    // Collection pauses while the lifecycle is below STARTED, so changes are picked up again on
    // return.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()

    // paddingValues is applied to the list below so items are not drawn under the top bar or the
    // bottom buttons.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.color_articles_by_time_title), color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back), tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Palette.blue700)
            )
        },
        bottomBar = {
            Surface(modifier = Modifier.fillMaxWidth().navigationBarsPadding(), color = MaterialTheme.colorScheme.surface, tonalElevation = 8.dp) {
                // Cancel and the top bar arrow both call onBackClick without saving; Save stores
                // the values and then leaves the screen.
                ColorArticlesByTimeContent(
                    dimens = dimens,
                    appColors = AppTheme.colors,
                    onBackClick = onBackClick,
                    viewModel = viewModel,
                    uiState = uiState,
                    cancelContent = { Text(stringResource(R.string.cancel), fontSize = dimens.textLarge) },
                    saveContent = { Text(stringResource(R.string.save), fontSize = dimens.textLarge, fontWeight = FontWeight.Bold) },
                    resetContent = { Text(stringResource(R.string.reset_to_default), fontSize = dimens.textLarge) },
                )()
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        val colorCards = remember(dimens, viewModel) { ColorArticlesByTimeLazyContent(dimens, uiState, viewModel) }
        val colorTargetCard = remember(dimens, viewModel) { ColorTargetCardItem(dimens, uiState, viewModel) }
        LazyColumn(
            modifier = modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(horizontal = dimens.paddingLarge, vertical = dimens.paddingLarge),
            verticalArrangement = Arrangement.spacedBy(dimens.paddingLarge)
        ) {
            // --- Section 1: Color Target Selector ---
            item { colorTargetCard(this) }
            // --- Sections 2-4: one card per colour, with its threshold ---
            colorCards(this)
        }
    }
}

/**
 * Resolves the localized error message for a time threshold validation.
 */
@Composable
internal fun resolveThresholdError(errorKey: String?, maxAllowed: Int): String? = when (errorKey) {
    "min_value" -> stringResource(R.string.time_threshold_validation_min_value, 1)
    "must_be_greater" -> stringResource(R.string.time_threshold_validation_must_be_greater, maxAllowed)
    else -> null
}

/**
 * Card with two radio options to select the color target.
 * Only Articles and Card options are available.
 *
 * @param colorCardBackground Whether Card is currently selected (true) or Articles (false).
 * @param onColorTargetChange Callback when the color target changes.
 * @param dimens Responsive sizing for spacing and text.
 */
@Composable
internal fun ColorTargetCard(colorCardBackground: Boolean, onColorTargetChange: (Boolean) -> Unit, dimens: ResponsiveDimens) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(dimens.paddingLarge)) {

            // Option: Color Articles
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = ArticlesColorTargetRowClick(onColorTargetChange)).padding(vertical = dimens.paddingSmall),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the row or the radio button both send the same value. Selecting the
                // option that is already chosen still calls the callback.
                RadioButton(selected = !colorCardBackground, onClick = ArticlesColorTargetRadioClick(onColorTargetChange))
                Spacer(modifier = Modifier.width(dimens.paddingMedium))
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.color_target_articles), color = MaterialTheme.colorScheme.onSurface, fontSize = dimens.textLarge, fontWeight = FontWeight.Medium)
                    Text(text = stringResource(R.string.color_target_articles_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = dimens.textMedium)
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = dimens.paddingSmall))

            // Option: Color Card
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = CardColorTargetRowClick(onColorTargetChange)).padding(vertical = dimens.paddingSmall),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both this row and its radio button report true, matching the articles option's
                // false.
                RadioButton(selected = colorCardBackground, onClick = CardColorTargetRadioClick(onColorTargetChange))
                Spacer(modifier = Modifier.width(dimens.paddingMedium))
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.color_target_card), color = MaterialTheme.colorScheme.onSurface, fontSize = dimens.textLarge, fontWeight = FontWeight.Medium)
                    Text(text = stringResource(R.string.color_target_card_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = dimens.textMedium)
                }
            }
        }
    }
}

/**
 * Card for selecting a single color and optionally a time threshold.
 * When [timeThreshold] is null, no threshold input is shown (timeless color).
 *
 * @param label Section title (e.g., "Timeless", "Between 1 & 2").
 * @param description Explanation text shown below the label.
 * @param color Current color value.
 * @param onColorChange Callback when the user picks a new color.
 * @param dimens Responsive sizing for spacing and text.
 * @param timeThreshold Optional time threshold in minutes (null = no threshold).
 * @param onTimeThresholdChange Callback when the threshold value changes.
 * @param timeThresholdError Optional error message for threshold validation.
 */
@Composable
internal fun ColorSelectorCard(label: String, description: String, color: Color, onColorChange: (Color) -> Unit, dimens: ResponsiveDimens, timeThreshold: Int? = null, onTimeThresholdChange: ((Int) -> Unit)? = null, timeThresholdError: String? = null) {
    // Each card keeps its own flag, so only the card whose preview was tapped opens a dialog.
    var showColorPicker by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(dimens.paddingLarge)) {

            // Description headline
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = label, color = MaterialTheme.colorScheme.onSurface, fontSize = dimens.textLarge, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(dimens.paddingXSmall))
                    Text(text = description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = dimens.textMedium)
                }

                // Color preview button (clickable to open picker)
                Spacer(modifier = Modifier.width(dimens.paddingMedium))
                Box(
                    modifier = Modifier.size(64.dp).background(color, RoundedCornerShape(dimens.cornerMedium)).clickable { showColorPicker = true },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon tint is picked from the swatch color so the icon stays visible on
                    // both light and dark swatches.
                    Icon(imageVector = Icons.Default.ColorLens, contentDescription = null, modifier = Modifier.size(32.dp), tint = color.getContrastTextColor())
                }
            }

            // Optional time threshold input
            if (timeThreshold != null && onTimeThresholdChange != null) {
                Spacer(modifier = Modifier.height(dimens.paddingMedium))
                // The error message is shown by TimeThresholdInput under the field row, inside
                // this card's column.
                TimeThresholdInput(value = timeThreshold, onValueChange = onTimeThresholdChange, errorMessage = timeThresholdError, dimens = dimens)
            }
        }
    }

    // Color picker dialog
    if (showColorPicker) {
        // Picking a color reports it and then closes the dialog. Dismissing closes it without
        // calling onColorChange, so the stored color is unchanged.
        ColorPickerDialog(
            initialColor = color,
            onColorSelected = { newColor ->
                onColorChange(newColor)
                showColorPicker = false
            },
            onDismiss = { showColorPicker = false }
        )
    }
}

/**
 * Inline time threshold input field with prefix/suffix labels and error display.
 *
 * @param value Current threshold value in minutes.
 * @param onValueChange Callback when input changes.
 * @param errorMessage Optional validation error message.
 * @param dimens Responsive sizing for text and spacing.
 */
@Composable
private fun TimeThresholdInput(value: Int, onValueChange: (Int) -> Unit, errorMessage: String?, dimens: ResponsiveDimens) {
    // Keyed on value, so the text is rebuilt only when the stored threshold changes. If the text
    // maps to the same number (for example "05" when value is already 5), the typed text is kept
    // as entered.
    var textValue by remember(value) { mutableStateOf(value.toString()) }
    val isError = errorMessage != null

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = stringResource(R.string.time_threshold_label), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = dimens.textMedium, fontWeight = FontWeight.Medium)

        OutlinedTextField(
            value = textValue,
            onValueChange = { newText ->
                val filtered = newText.filter { it.isDigit() }
                if (filtered.length <= 3) { // max 3 digits
                    // Input longer than three digits is dropped entirely and the field does not
                    // change. Since only digits pass the filter, values stay within 0..999 and can
                    // never be negative or overflow Int. Zero is still passed on, and the view
                    // model reports it through "min_value".
                    textValue = filtered
                    // An empty field gives null, so no update is sent. The stored threshold keeps
                    // its previous value while the field shows empty, until value changes and
                    // resets the text.
                    filtered.toIntOrNull()?.let { onValueChange(it) }
                }
            },
            modifier = Modifier.width(80.dp),
            textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = dimens.textMedium),
            isError = isError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                errorTextColor = MaterialTheme.colorScheme.error,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                errorBorderColor = MaterialTheme.colorScheme.error
            )
        )

        Text(text = stringResource(R.string.time_threshold_minutes_suffix), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = dimens.textMedium)
    }

    // Error message
    if (isError && errorMessage != null) {
        // isError already implies errorMessage is non-null; the explicit null check lets
        // errorMessage be used as a String below.
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

/**
 * Color picker dialog with hex input and color wheel.
 *
 * @param initialColor Starting color for the picker.
 * @param onColorSelected Callback with the final selected color.
 * @param onDismiss Callback to close without changes.
 */
@Composable
internal fun ColorPickerDialog(initialColor: Color, onColorSelected: (Color) -> Unit, onDismiss: () -> Unit) {
    // None of these remember calls has a key, so they are read from initialColor only when the
    // dialog enters composition. Closing the dialog removes it, so each reopening starts from the
    // card's current color.
    val selectedColorState = remember { mutableStateOf(initialColor) }
    var selectedColor by selectedColorState
    val hexInputState = remember { mutableStateOf(initialColor.toHexString()) }
    var hexInput by hexInputState
    // Even though hsv is keyed on initialColor, hue and saturation below only read it once, on
    // first composition.
    val hsv = remember(initialColor) { initialColor.colorToHsvArray() }
    val hueState = remember { mutableFloatStateOf(hsv[0]) }
    val hue by hueState
    val saturationState = remember { mutableFloatStateOf(hsv[1]) }
    val saturation by saturationState
    val showErrorState = remember { mutableStateOf(false) }
    var showError by showErrorState

    // Real-time validation
    LaunchedEffect(hue, saturation) {
        // Brightness is fixed at 1, so the wheel can never produce black, and saturation 0 gives
        // white, which is rejected. This effect also runs when the dialog first appears, so
        // selectedColor and hexInput are replaced at once by the full-brightness version of the
        // initial hue and saturation.
        val color = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, 1f)))
        // On rejection, selectedColor keeps the last accepted color, but showError disables
        // Confirm until an allowed color is picked.
        if (color.isWhiteOrBlack()) { showError = true } else { showError = false; selectedColor = color; hexInput = selectedColor.toHexString() }
    }

    // Confirm is enabled only while the selected color is neither white nor black and no rejection
    // is showing.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = ColorPickerConfirmAction(onColorSelected, selectedColorState), enabled = !selectedColor.isWhiteOrBlack() && !showError) {
                Text(stringResource(R.string.confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.select_color), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold) },
        text = {
            ColorPickerDialogContent(
                state = ColorPickerState(selectedColor, hexInput, showError, hue, saturation),
                callbacks = ColorPickerCallbacks(
                    onHueChange = ColorPickerHueChange(hueState),
                    onSaturationChange = ColorPickerSaturationChange(saturationState),
                    // Only a complete #RRGGBB code that is neither white nor black changes the
                    // selection; see HexInputHandler.
                    onHexInputChange = HexInputHandler(hexInputState, showErrorState, hueState, saturationState, selectedColorState)
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}

/** Main content — orchestrates the color wheel, preview, and hex field via explicit composables. */
@Composable
private fun ColorPickerDialogContent(state: ColorPickerState, callbacks: ColorPickerCallbacks) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ColorPreviewBox(state.selectedColor)
        Text(text = stringResource(R.string.color_palette), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        ColorWheelContainer(state.hue, state.saturation, callbacks.onHueChange, callbacks.onSaturationChange)
        // This message shows for both wheel and hex rejections, because both set the same
        // showError flag.
        if (state.showError) {
            Text(text = stringResource(R.string.color_white_black_not_allowed), modifier = Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        HexColorInput(state.hexInput, state.showError, callbacks.onHexInputChange)
    }
}

/** Displays the current color as a preview box with contrast-aware hex text. */
@Composable
private fun ColorPreviewBox(selectedColor: Color) {
    // The hex text color is chosen against the swatch so it stays readable on any allowed color.
    Box(modifier = Modifier.fillMaxWidth().height(80.dp).background(selectedColor, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
        Text(text = selectedColor.toHexString(), color = selectedColor.getContrastTextColor(), fontWeight = FontWeight.Bold)
    }
}

/** Centers the color wheel inside a fixed-size circular background. */
@Composable
private fun ColorWheelContainer(hue: Float, saturation: Float, onHueChange: (Float) -> Unit, onSaturationChange: (Float) -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Box(modifier = Modifier.size(280.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape), contentAlignment = Alignment.TopStart) {
            // The wheel receives hue and saturation as its initial values, and the third value it
            // reports is ignored. Brightness is always set to 1 when the color is built.
            ColorWheel(
                modifier = Modifier.fillMaxSize(),
                onColorSelected = { h, s, _ -> onHueChange(h); onSaturationChange(s) },
                initialHue = hue, initialSaturation = saturation
            )
        }
    }
}

/** Text field where the user can type a hex color code directly. */
@Composable
private fun HexColorInput(hexInput: String, showError: Boolean, onHexInputChange: (String) -> Unit) {
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onSurface,
        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
        focusedLabelColor = MaterialTheme.colorScheme.primary,
        unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Every keystroke goes straight to onHexInputChange, which decides whether the text is
    // complete enough to parse.
    OutlinedTextField(
        value = hexInput,
        onValueChange = onHexInputChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Hex Code") },
        placeholder = { Text("#RRGGBB") },
        isError = showError,
        singleLine = true,
        colors = colors
    )
}

// ========== PREVIEW ==========

@Preview(showBackground = true, widthDp = 390, heightDp = 844, showSystemUi = true)
@Composable
private fun PreviewColorArticlesByTimeScreen() {
    AppTheme {
        ColorArticlesByTimeScreen(onBackClick = {})
    }
}
