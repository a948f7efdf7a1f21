/*
 * Shows a modal dialog where the user picks one of six display layouts by tapping a card in a row
 * that scrolls horizontally. ViewSelectionDialog holds the option list and the locally selected
 * id, and renders one ViewOptionCard per option. A tap records the id, reports it through
 * onViewSelected and then calls onDismiss, so the dialog closes on every pick. Each card draws a
 * small sketch through ViewPreview, which branches on the option's id and hands repeated shapes to
 * PreviewGridLayout or PreviewColumnLayout. Two preview functions wrap the dialog in AppTheme, one
 * light and one dark.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

@Composable
fun ViewSelectionDialog(
    currentViewId: Int,
    onDismiss: () -> Unit,
    onViewSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeded from currentViewId and remembered with no key, so if the caller changes currentViewId
    // while the dialog stays composed, the highlight does not follow; only a tap inside the dialog
    // changes it.
    var selectedViewId by remember { mutableIntStateOf(currentViewId) }
    val responsiveDimens = responsiveDimens()
    // List order sets the display order, while the id decides which card is highlighted and which
    // sketch ViewPreview draws, so the ids need not be sequential: the option with id 2 is shown
    // last. Each entry carries an id, a title and a description string resource, and a preview
    // colour.
    val views = remember {
        listOf(
            ViewOption(0, R.string.view_selection_default_title, R.string.view_selection_default_desc, Palette.blue700),
            ViewOption(1, R.string.view_selection_grouped_title, R.string.view_selection_grouped_desc, Palette.pink500),
            ViewOption(3, R.string.view_selection_stepcolumn_title, R.string.view_selection_stepcolumn_desc, Palette.purple500),
            ViewOption(4, R.string.view_selection_steprow_title, R.string.view_selection_steprow_desc, Palette.green500),
            ViewOption(5, R.string.view_selection_steparticlescolumn_title, R.string.view_selection_steparticlescolumn_desc, Palette.blue700),
            ViewOption(2, R.string.view_selection_showcompleted_title, R.string.view_selection_showcompleted_desc, Palette.green500)
        )
    }
    // Back press and a tap outside both call onDismiss without calling onViewSelected. Turning off
    // the platform default width lets the card below use 95% of the screen width instead of the
    // narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // The card is 95% of the width and only as tall as its row of option cards.
        Card(
            modifier =
                modifier
                    .fillMaxWidth(0.95f)
                    .wrapContentHeight(),
            shape = RoundedCornerShape(responsiveDimens.cornerXLarge),
            colors =
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
            elevation =
                CardDefaults.cardElevation(
                    defaultElevation = responsiveDimens.elevationXXLarge
                )
        ) {
            // The option cards have fixed scaled widths, so six of them plus spacing can be wider
            // than the dialog; horizontalScroll lets the user reach the rest. Padding comes after
            // the scroll modifier, so it sits inside the scrolled content and moves with the
            // cards.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(responsiveDimens.paddingLarge),
                horizontalArrangement = Arrangement.spacedBy(responsiveDimens.paddingMedium)
            ) {
                // The click handler updates the local selection, then reports the id, then
                // dismisses, so the caller receives the new id before the dismiss callback runs.
                views.forEach { option ->
                    ViewOptionCard(
                        option = option,
                        isSelected = option.id == selectedViewId,
                        onClick = {
                            selectedViewId = option.id
                            onViewSelected(option.id)
                            onDismiss()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one fixed-size option card whose background, elevation, border and check badge depend on
 * isSelected; the whole card surface is the tap target.
 */
@Composable
internal fun ViewOptionCard(
    option: ViewOption,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val responsiveDimens = responsiveDimens()
    // Width and height come from responsiveDimens.size with base values 280 and 340, so cards
    // scale with the screen while keeping one aspect ratio.
    Card(
        modifier =
            modifier
                .width(responsiveDimens.size(280f))
                .height(responsiveDimens.size(340f))
                .clickable(onClick = onClick),
        shape = RoundedCornerShape(responsiveDimens.cornerLarge),
        colors =
            CardDefaults.cardColors(
                containerColor =
                    if (isSelected) {
                        // A selected card gets primaryContainer at 10% alpha, a faint tint over
                        // the dialog surface rather than a solid fill.
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.1f)
                    } else {
                        MaterialTheme.colorScheme.surface
                    }
            ),
        elevation =
            CardDefaults.cardElevation(
                defaultElevation = if (isSelected) responsiveDimens.elevationLarge else responsiveDimens.elevationSmall
            ),
        border =
            if (isSelected) {
                // A selected card gets a 3-unit blue border; an unselected one gets a 1-unit
                // border in the outline colour at 30% alpha.
                BorderStroke(responsiveDimens.size(3f), Palette.blue700)
            } else {
                BorderStroke(
                    responsiveDimens.size(1f),
                    MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                )
            }
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(responsiveDimens.paddingLarge),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 160-unit sketch area is filled with the option's own colour at 20% alpha, and
            // the sketch inside draws in the same colour at higher alphas so it stands out.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(responsiveDimens.size(160f))
                        .clip(RoundedCornerShape(responsiveDimens.cornerMedium))
                        .background(option.previewColor.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                // The option id, not its position in the list, picks which sketch is drawn.
                ViewPreview(viewId = option.id, color = option.previewColor)
            }
            Spacer(modifier = Modifier.height(responsiveDimens.paddingLarge))
            // Both branches take the same vertical space: the badge is iconMedium tall followed by
            // paddingSmall, and the else spacer is iconMedium plus paddingSmall, so titles line up
            // across selected and unselected cards.
            if (isSelected) {
                Surface(
                    modifier = Modifier.size(responsiveDimens.iconMedium),
                    shape = CircleShape,
                    color = Palette.blue700
                ) {
                    // contentDescription is null, so accessibility services get no label for the
                    // check mark.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.padding(responsiveDimens.paddingXSmall)
                    )
                }
                Spacer(modifier = Modifier.height(responsiveDimens.paddingSmall))
            } else {
                Spacer(
                    modifier =
                        Modifier.height(
                            responsiveDimens.iconMedium + responsiveDimens.paddingSmall
                        )
                )
            }
            // fontSize overrides the size from the titleMedium style, so the title scales with
            // responsiveDimens rather than the theme.
            Text(
                text = stringResource(option.titleResId),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                fontSize = responsiveDimens.textLarge,
                modifier = Modifier.padding(bottom = responsiveDimens.paddingSmall)
            )
            // The description is onSurface at 70% alpha, with lineHeight and fontSize both taken
            // from responsiveDimens.
            Text(
                text = stringResource(option.descriptionResId),
                style = MaterialTheme.typography.bodySmall,
                color =
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                lineHeight = responsiveDimens.textMedium,
                fontSize = responsiveDimens.textSmall
            )
        }
    }
}

// Three columns, each with a header block and a content block whose alpha fades per column
@Composable
private fun PreviewColumnLayout(
    color: Color,
    headerHeight: Dp,
    contentHeight: Dp,
    alphaBase: Float,
    alphaStep: Float,
    modifier: Modifier = Modifier
) {
    // Every column gets the same weight, so the three columns split the padded width equally
    // whatever the card size.
    val responsiveDimens = responsiveDimens()
    Row(
        modifier = modifier.padding(responsiveDimens.paddingMedium),
        horizontalArrangement = Arrangement.spacedBy(responsiveDimens.paddingSmall)
    ) {
        // Content alpha falls by alphaStep per column index: with base 0.6 and step 0.2 the three
        // blocks get 0.6, 0.4 and 0.2; with base 0.7 they get 0.7, 0.5 and 0.3. Header blocks stay
        // fully opaque.
        repeat(3) { index ->
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(responsiveDimens.paddingXSmall)
            ) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(headerHeight)
                            .clip(RoundedCornerShape(responsiveDimens.cornerSmall))
                            .background(color)
                )
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(contentHeight)
                            .clip(RoundedCornerShape(responsiveDimens.cornerSmall))
                            .background(color.copy(alpha = alphaBase - index * alphaStep))
                )
            }
        }
    }
}

/**
 * Draws a small schematic of the layout matching viewId inside a box that fills the preview area;
 * an id that no branch matches leaves the box empty.
 */
@Composable
private fun ViewPreview(
    viewId: Int,
    color: Color,
    modifier: Modifier = Modifier
) {
    val responsiveDimens = responsiveDimens()
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        when (viewId) {
            0 -> {
                // Ids 0 and 2 both use the two-by-two grid and differ only in the second row's
                // alpha, 0.7 here and 0.4 for id 2.
                PreviewGridLayout(color, 0.7f)
            }

            1 -> {
                // Id 1 shows one solid 60-unit bar above a 40-unit bar at 70% alpha, both full
                // width.
                Column(
                    modifier = Modifier.padding(responsiveDimens.paddingMedium),
                    verticalArrangement = Arrangement.spacedBy(responsiveDimens.paddingSmall),
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(responsiveDimens.size(60f))
                                .clip(RoundedCornerShape(responsiveDimens.cornerSmall))
                                .background(color)
                    )
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(responsiveDimens.size(40f))
                                .clip(RoundedCornerShape(responsiveDimens.cornerSmall))
                                .background(color.copy(alpha = 0.7f))
                    )
                }
            }

            2 -> {
                PreviewGridLayout(color, 0.4f)
            }

            3 -> {
                // Ids 3 and 5 share the three-column sketch: id 3 uses 35-unit content blocks with
                // alphas 0.6, 0.4 and 0.2, while id 5 uses 30-unit blocks with 0.7, 0.5 and 0.3.
                PreviewColumnLayout(
                    color,
                    responsiveDimens.size(20f),
                    responsiveDimens.size(35f),
                    0.6f,
                    0.2f
                )
            }

            4 -> {
                Column(
                    modifier = Modifier.padding(responsiveDimens.paddingMedium),
                    verticalArrangement = Arrangement.spacedBy(responsiveDimens.paddingSmall),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Three 35-unit rows, each with blocks of fixed widths 40, 60 and 50 rather
                    // than weights, so they keep their proportions instead of stretching. By row
                    // index the middle block fades 0.7, 0.55, 0.4 and the last 0.5, 0.4, 0.3; the
                    // first stays opaque.
                    repeat(3) { index ->
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(responsiveDimens.size(35f)),
                            horizontalArrangement = Arrangement.spacedBy(responsiveDimens.paddingXSmall),
                            verticalAlignment = Alignment.Top
                        ) {
                            Box(
                                modifier =
                                    Modifier
                                        .width(responsiveDimens.size(40f))
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(responsiveDimens.cornerSmall))
                                        .background(color)
                            )
                            Box(
                                modifier =
                                    Modifier
                                        .width(responsiveDimens.size(60f))
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(responsiveDimens.cornerSmall))
                                        .background(color.copy(alpha = 0.7f - (index * 0.15f)))
                            )
                            Box(
                                modifier =
                                    Modifier
                                        .width(responsiveDimens.size(50f))
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(responsiveDimens.cornerSmall))
                                        .background(color.copy(alpha = 0.5f - (index * 0.1f)))
                            )
                        }
                    }
                }
            }

            5 -> {
                // Same column sketch as id 3 but with shorter content blocks and a higher starting
                // alpha.
                PreviewColumnLayout(
                    color,
                    responsiveDimens.size(20f),
                    responsiveDimens.size(30f),
                    0.7f,
                    0.2f
                )
            }
        }
    }
}

// Two rows of two blocks; the first row is opaque, the second uses secondRowAlpha
@Composable
private fun PreviewGridLayout(
    color: Color,
    secondRowAlpha: Float,
    modifier: Modifier = Modifier
) {
    val responsiveDimens = responsiveDimens()
    // The first row is always fully opaque, so the fade of the second row is the only thing that
    // tells the grid variants apart.
    val rowAlphas = listOf(1f, secondRowAlpha)
    Column(
        modifier = modifier.padding(responsiveDimens.paddingMedium),
        verticalArrangement = Arrangement.spacedBy(responsiveDimens.paddingSmall)
    ) {
        // One row is drawn per alpha value, so the two-entry list gives exactly two rows.
        rowAlphas.forEach { alpha ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(responsiveDimens.paddingSmall)
            ) {
                // weight(1f) on each of the two blocks splits the row width evenly between them
                // after the spacing is taken out.
                repeat(2) {
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(responsiveDimens.size(50f))
                                .clip(RoundedCornerShape(responsiveDimens.cornerSmall))
                                .background(color.copy(alpha = alpha))
                    )
                }
            }
        }
    }
}

// Preview
@Composable
private fun PreviewViewSelectionDialog() {
    // Renders the dialog in the light theme with the card for id 1 highlighted; both callbacks are
    // empty, so a tap only moves the local highlight.
    AppTheme {
        ViewSelectionDialog(
            currentViewId = 1,
            onDismiss = {},
            onViewSelected = {},
            modifier = Modifier
        )
    }
}

// Dark mode preview
@Composable
private fun PreviewViewSelectionDialogDark() {
    // Renders the dialog in the dark theme with the card for id 2 highlighted, which is shown last
    // because of the list order.
    AppTheme(darkTheme = true) {
        ViewSelectionDialog(
            currentViewId = 2,
            onDismiss = {},
            onViewSelected = {},
            modifier = Modifier
        )
    }
}
