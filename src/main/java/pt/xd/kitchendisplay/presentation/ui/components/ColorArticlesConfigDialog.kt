/*
 * Builds a settings dialog that turns color coding of articles on or off and lets the user pick
 * three colors, one per threshold band. The dialog reads its values and callbacks from a
 * ColorArticlesDialogState. It hands each color, with its change callback, to a ColorSelectorItem.
 * A color picked in an item's ColorPickerDialog goes straight to that callback. The state object
 * holds all values, while each item only tracks whether its own picker is open.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.ui.settings.ColorPickerDialog
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

/**
 * The enable checkbox is always shown, but the three color rows appear only while isEnabled is
 * true. Unchecking therefore hides them without touching the colors held in state. Cancel and a
 * dismiss request both call only onDismiss, so neither path calls onSave.
 */
@Composable
fun ColorArticlesConfigDialog(
	state: ColorArticlesDialogState,
	onSave: () -> Unit,
	onDismiss: () -> Unit
) {
	val isEnabled = state.isEnabled
	val greenColor = state.greenColor
	val yellowColor = state.yellowColor
	val redColor = state.redColor
	val onEnabledChange = state.onEnabledChange
	val onGreenColorChange = state.onGreenColorChange
	val onYellowColorChange = state.onYellowColorChange
	val onRedColorChange = state.onRedColorChange

	val dimensions = responsiveDimens()

	AlertDialog(
		onDismissRequest = onDismiss,
		confirmButton = {
			Row(
				horizontalArrangement = Arrangement.spacedBy(8.dp)
			) {
				TextButton(onClick = onDismiss) {
					Text("Cancel")
				}
				// onSave runs before onDismiss, so the save happens before whatever closing work
				// onDismiss does.
				TextButton(
					onClick = {
						onSave()
						onDismiss()
					}
				) {
					Text("OK")
				}
			}
		},
		title = { Text(text = stringResource(R.string.color_articles_settings)) },
		text = {
			Column(
				modifier = Modifier.fillMaxWidth(),
				verticalArrangement = Arrangement.spacedBy(dimensions.paddingLarge)
			) {
				// Enable/Disable checkbox with text
				Row(
					modifier = Modifier.fillMaxWidth(),
					verticalAlignment = Alignment.CenterVertically,
					horizontalArrangement = Arrangement.Start
				) {
					// Both the checked and unchecked colors are primary, so the box keeps the
					// theme color when it is off.
					Checkbox(
						checked = isEnabled,
						onCheckedChange = onEnabledChange,
						colors = CheckboxDefaults.colors(
							checkedColor = MaterialTheme.colorScheme.primary,
							uncheckedColor = MaterialTheme.colorScheme.primary
						)
					)
					// The spacer separates the checkbox from its label, using the same responsive
					// padding as the rest of the dialog.
					Spacer(modifier = Modifier.width(dimensions.paddingMedium))
					Text(
						text = stringResource(R.string.enable_color_articles),
						color = MaterialTheme.colorScheme.onSurface,
						fontSize = dimensions.textLarge
					)
				}

				// Color configuration items (only shown when enabled)
				if (isEnabled) {
					// Each pluralStringResource call picks its grammatical form from the quantity
					// argument and fills in the remaining format arguments. Green uses
					// warningThreshold as the quantity, while yellow and red use
					// criticalThreshold. For example, with warningThreshold 5 and
					// criticalThreshold 10, green gets the argument 5, yellow gets 5 and 10, and
					// the red label uses a plain string with 10.
					HorizontalDivider(color = MaterialTheme.colorScheme.outline)

					// Green color setting
					ColorSelectorItem(
						label = pluralStringResource(R.plurals.color_green_label, state.warningThreshold, state.warningThreshold),
						description = pluralStringResource(R.plurals.color_green_desc, state.warningThreshold, state.warningThreshold),
						color = greenColor,
						onColorChange = onGreenColorChange,
						dimens = dimensions
					)

					// Yellow color setting
					ColorSelectorItem(
						label = pluralStringResource(R.plurals.color_yellow_label, state.criticalThreshold, state.warningThreshold, state.criticalThreshold),
						description = pluralStringResource(R.plurals.color_yellow_desc, state.criticalThreshold, state.warningThreshold, state.criticalThreshold),
						color = yellowColor,
						onColorChange = onYellowColorChange,
						dimens = dimensions
					)

					// Red color setting
					ColorSelectorItem(
						label = stringResource(R.string.color_red_label, state.criticalThreshold),
						description = pluralStringResource(R.plurals.color_red_desc, state.criticalThreshold, state.criticalThreshold),
						color = redColor,
						onColorChange = onRedColorChange,
						dimens = dimensions
					)
				}
			}
		},
		containerColor = MaterialTheme.colorScheme.surface,
		titleContentColor = MaterialTheme.colorScheme.onSurface,
		textContentColor = MaterialTheme.colorScheme.onSurface
	)
}

/**
 * Shows a label and description next to a 48dp color swatch. Tapping the swatch opens a
 * ColorPickerDialog seeded with the current color. Choosing a color passes it to onColorChange and
 * closes the picker, while dismissing closes it with no callback. The swatch only ever shows the
 * color it is given, so it updates once the caller recomposes with the new value.
 */
@Composable
fun ColorSelectorItem(
	label: String,
	description: String,
	color: Color,
	onColorChange: (Color) -> Unit,
	dimens: ResponsiveDimens,
	modifier: Modifier = Modifier,
) {
	// Each item keeps its own flag, so only the tapped swatch opens a picker.
	var showColorPicker by remember { mutableStateOf(false) }

	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.spacedBy(dimens.paddingSmall)
	) {
		Row(
			modifier = Modifier.fillMaxWidth(),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.SpaceBetween
		) {
			// weight(1f) gives the text all the width the swatch leaves free, so long descriptions
			// wrap instead of pushing the swatch out of the row.
			Column(
				modifier = Modifier.weight(1f),
				verticalArrangement = Arrangement.Top
			) {
				Text(
					text = label,
					color = MaterialTheme.colorScheme.onSurface,
					fontSize = dimens.textLarge,
					fontWeight = FontWeight.Medium
				)
				Spacer(modifier = Modifier.height(dimens.paddingXSmall))
				Text(
					text = description,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					fontSize = dimens.textMedium
				)
			}

			Box(
				modifier = Modifier
					.size(48.dp)
					.background(
						color = color,
						shape = RoundedCornerShape(dimens.cornerMedium)
					)
					.clickable { showColorPicker = true },
				contentAlignment = Alignment.Center
			) {
				// The picker closes on both a selection and a dismissal, so the flag never stays
				// true after the dialog is gone.
				if (showColorPicker) {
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
		}
	}
}

@PreviewLightDark
@Composable
private fun PreviewColorArticlesConfigDialog() {
	AppTheme {
	}
}

@PreviewLightDark
@Composable
private fun PreviewColorSelectorItem() {
	AppTheme {
	}
}
