/*
 * Draws a hue and saturation ring on a Canvas and turns taps and drags on it into hue, saturation
 * and a fixed full brightness, which are passed to onColorSelected. The center and radii come from
 * the BoxWithConstraints size, and both the drawing and the gesture handlers use them, so picking
 * and drawing share one geometry. Hue is the angle around the center, and saturation is the
 * distance across the ring from its inner edge to its outer edge. Because the selection is held in
 * Compose state, each pick redraws the indicator at the new point.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * ColorWheel component for selecting hues (0-360) and saturation.
 *
 * @param modifier Modifier for the component.
 * @param onColorSelected Callback when hue and saturation are selected.
 * @param initialHue Initial hue value (0-360)
 * @param initialSaturation Initial saturation value (0-1)
 */
@Composable
fun ColorWheel(
    modifier: Modifier = Modifier,
    onColorSelected: (hue: Float, saturation: Float, value: Float) -> Unit,
    initialHue: Float = 0f,
    initialSaturation: Float = 1f
) {
    // The remember calls have no key, so changes to initialHue or initialSaturation after the
    // first composition do not reset the selection.
    var selectedHue by remember { mutableFloatStateOf(initialHue) }
    var selectedSaturation by remember { mutableFloatStateOf(initialSaturation) }
    val selectedBrightness = 1f // Always full brightness

    // Throttling for updates
    var lastUpdateTime by remember { mutableLongStateOf(0L) }
    val throttleDelay = 8L // ms

    val density = LocalDensity.current

    // Picks hue and saturation from a point inside the ring and reports it, at most once per throttle delay
    fun updateColorFromPosition(
        x: Float,
        y: Float,
        centerX: Float,
        centerY: Float,
        radius: Float,
        innerRadius: Float
    ) {
        val dx = x - centerX
        val dy = y - centerY
        val distSquared = dx * dx + dy * dy
        // Points outside the outer circle or inside the hole are ignored. The radius > 0f check
        // covers layouts too small to leave room after the 20dp margin.
        if (radius > 0f && distSquared <= radius * radius && distSquared >= innerRadius * innerRadius) {
            val dist = sqrt(distSquared)
            // Screen y grows downward, so hue grows clockwise. atan2 returns values in (-180°,
            // 180°], and adding 360 then taking the remainder maps them to [0, 360). For example,
            // a point straight above the center gives -90, which becomes 270.
            selectedHue = (atan2(dy, dx) * 180f / PI.toFloat() + 360f) % 360f
            // With radius 100 and innerRadius 30, a point at distance 65 gives (65 - 30) / 70 =
            // 0.5.
            selectedSaturation = ((dist - innerRadius) / (radius - innerRadius)).coerceIn(0f, 1f)
            val now = System.currentTimeMillis()
            // The state above is updated on every event, so the indicator always follows the
            // finger. Only the callback is limited to once per throttleDelay.
            if (now - lastUpdateTime >= throttleDelay) {
                lastUpdateTime = now
                onColorSelected(selectedHue, selectedSaturation, selectedBrightness)
            }
        }
    }

    BoxWithConstraints(modifier = modifier) {
        // Both center coordinates use half of the smaller side. The wheel therefore fits a square
        // anchored at the top-left, even when the box is not square.
        val centerX = min(constraints.maxWidth, constraints.maxHeight) / 2f
        val centerY = centerX
        val radius = centerX - with(density) { 20.dp.toPx() }
        // The hole is 30% of the outer radius, so the colored band is 70% of it.
        val innerRadius = radius * 0.3f

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(radius, innerRadius, centerX, centerY) {
                    // The pointerInput keys restart gesture detection whenever the geometry
                    // changes. This keeps the handlers from using stale centers or radii.
                    detectDragGestures(
                        onDragStart = { offset ->
                            updateColorFromPosition(offset.x, offset.y, centerX, centerY, radius, innerRadius)
                        },
                        onDrag = { change, _ ->
                            updateColorFromPosition(
                                change.position.x, change.position.y, centerX, centerY, radius, innerRadius
                            )
                        }
                    )
                }
                .pointerInput(radius, innerRadius, centerX, centerY) {
                    // A separate pointerInput handles single taps, which do not count as drags.
                    detectTapGestures { offset ->
                        updateColorFromPosition(offset.x, offset.y, centerX, centerY, radius, innerRadius)
                    }
                }
        ) {
            // Draw color segments for drawing.
            for (angle in 0 until 360 step 5) {
                // The loop makes 72 wedges of 5° each. Each wedge takes its hue from its starting
                // angle.
                val startAngleRad = Math.toRadians(angle.toDouble())
                val endAngleRad = Math.toRadians((angle + 5).toDouble())
                val startX = cos(startAngleRad).toFloat()
                val startY = sin(startAngleRad).toFloat()
                val endX = cos(endAngleRad).toFloat()
                val endY = sin(endAngleRad).toFloat()

                val radiusStep = 5f  // Larger step for performance
                val ringWidth = radius - innerRadius

                var currentRadius = innerRadius
                // Each pass draws a 4px-wide chord between the wedge's two edge angles at the
                // current radius, stepping outward. When the ring width is not a multiple of 5,
                // the last chord falls short of the outer radius.
                while (currentRadius <= radius) {
                    // This uses the same distance-to-saturation mapping as the picker, so a drawn
                    // color matches the value that tapping it reports.
                    val saturation = ((currentRadius - innerRadius) / ringWidth).coerceIn(0f, 1f)
                    val color = android.graphics.Color.HSVToColor(
                        floatArrayOf(angle.toFloat(), saturation, selectedBrightness)
                    )
                    drawLine(
                        color = Color(color),
                        start = Offset(
                            startX * currentRadius + centerX,
                            startY * currentRadius + centerY
                        ),
                        end = Offset(
                            centerX + endX * currentRadius,
                            centerY + endY * currentRadius
                        ),
                        strokeWidth = 4f
                    )
                    currentRadius += radiusStep
                }
            }

            // Draw selection indicator
            val angleSelRad = Math.toRadians(selectedHue.toDouble())
            // This reverses the picker's mapping. Saturation 0.5 with radii 30 and 100 places the
            // indicator at distance 65.
            val distSel = innerRadius + (radius - innerRadius) * selectedSaturation
            val indX = centerX + (cos(angleSelRad).toFloat() * distSel)
            val indY = sin(angleSelRad).toFloat() * distSel + centerY

            drawCircle(
                color = Color.White,
                radius = with(density) { 12.dp.toPx() },
                center = Offset(indX, indY),
            )
            // The 10dp black circle is drawn over the 12dp white one, which leaves a 2dp white
            // border around the indicator.
            drawCircle(
                color = Color.Black,
                radius = with(density) { 10.dp.toPx() },
                center = Offset(indX, indY),
            )
        }
    }
}
