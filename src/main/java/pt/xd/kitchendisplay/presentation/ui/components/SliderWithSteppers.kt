/*
 * A Compose control pairs a Material slider with minus and plus buttons so a float can be changed
 * by dragging or in fixed increments. Every change from either source goes through stepValue,
 * which snaps it to a multiple of step, trims float drift to three decimals and clamps it into the
 * range before passing it to onValueChange. The component keeps no state of its own, so the caller
 * must pass the reported value back in as value for the slider and buttons to move.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.xd.kitchendisplay.R
import kotlin.math.roundToInt

@Composable
fun SliderWithSteppers(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    step: Float,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    enabled: Boolean = true,
) {
    // The 0.0001 tolerance turns the minus button off once value is within float noise of the
    // minimum, and the next line does the same for plus at the maximum.
    val canDecrease = enabled && value > valueRange.start + 0.0001f
    val canIncrease = enabled && value < valueRange.endInclusive - 0.0001f

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val decreaseDescription = stringResource(R.string.content_description_decrease_value)
        // The click lambda is remembered with value as a key, so it is rebuilt each time value
        // changes; from 0.5 with step 0.1 it reports 0.4.
        StepperButton(
            label = "−",
            contentDescription = decreaseDescription,
            enabled = canDecrease,
            onClick = remember(value, step, valueRange, onValueChange) {
                { onValueChange(stepValue(value - step, valueRange, step)) }
            },
        )
        // The value shown is clamped so that an out-of-range value from the caller still draws,
        // while drag values are snapped by stepValue before they are reported.
        Slider(
            value = value.coerceIn(valueRange.start, valueRange.endInclusive),
            onValueChange = remember(step, valueRange, onValueChange) {
                { newValue -> onValueChange(stepValue(newValue, valueRange, step)) }
            },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            valueRange = valueRange,
            steps = steps,
        )
        val increaseDescription = stringResource(R.string.content_description_increase_value)
        StepperButton(
            label = "+",
            contentDescription = increaseDescription,
            enabled = canIncrease,
            onClick = remember(value, step, valueRange, onValueChange) {
                { onValueChange(stepValue(value + step, valueRange, step)) }
            },
        )
    }
}

@Composable
private fun StepperButton(
    label: String,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The button's only visible content is a text glyph, so the description is set explicitly
    // through semantics.
    val semanticsModifier = Modifier
        .size(40.dp)
        .semantics { this.contentDescription = contentDescription }
    IconButton(
        onClick = onClick,
        modifier = semanticsModifier,
        enabled = enabled,
    ) {
        Text(
            text = label,
            color = if (enabled) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            },
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

private fun stepValue(value: Float, valueRange: ClosedFloatingPointRange<Float>, step: Float): Float {
    // With a zero or negative step nothing is snapped, and the value is only clamped.
    if (step <= 0f) return value.coerceIn(valueRange.start, valueRange.endInclusive)
    // Snapping counts multiples of step from zero, not from the range start; 0.98 with step 0.25
    // gives 3.92, which rounds to 4 and becomes 1.0.
    val snapped = (value / step).roundToInt() * step
    // Reduce accumulated floating point drift (e.g. 0.30000001 -> 0.3).
    val rounded = (snapped * 1000f).roundToInt() / 1000f
    // Clamping comes after rounding, so a snap past an end still lands inside; the 1.0 above, in a
    // range ending at 0.9, becomes 0.9.
    return rounded.coerceIn(valueRange.start, valueRange.endInclusive)
}
