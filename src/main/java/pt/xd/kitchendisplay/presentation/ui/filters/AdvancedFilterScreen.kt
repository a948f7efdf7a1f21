/*
 * Builds the advanced filter dialog for the kitchen display: a title bar, a search field with an
 * optional zones button, a two-by-two grid of filter sections, and a row of clear, cancel and
 * apply buttons. Data flows one way: the screen collects uiState from FilterViewModel and renders
 * it, and each user action goes back as a FilterUIEvent through handleEvent. When the screen first
 * enters composition, and again whenever initialCriteria changes, an effect seeds the view model
 * with the criteria and registers wrapped apply and clear callbacks. Apply and clear reach the
 * caller only through those registered callbacks, while cancel calls onDismiss directly without
 * telling the view model.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.FilterViewModel
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Filter Screen using MVVM and responsive design
 */
@Composable
fun AdvancedFilterScreen(
    onDismiss: () -> Unit,
    onApplyFilters: (KdsFilterCriteria) -> Unit,
    onClearFilters: () -> Unit,
    onFilterZonesClick: (() -> Unit)? = null,
    initialCriteria: KdsFilterCriteria = KdsFilterCriteria(),
    orders: List<MobileKitchenOrder> = emptyList(),
    viewModel: FilterViewModel = hiltViewModel()
) {
    // Initialize ViewModel with data and callbacks
    InitializeFilterViewModel(
        viewModel = viewModel,
        initialCriteria = initialCriteria,
        onApplyFilters = onApplyFilters,
        onClearFilters = onClearFilters,
        onDismiss = onDismiss
    )

    // Every composable here reads its own spacing, text and corner sizes from responsiveDimens(),
    // so each part scales from the same source.
    val dimens = responsiveDimens()
    // The delegate reads the latest state on each recomposition, and collectAsStateWithLifecycle
    // stops collecting while the lifecycle is below STARTED. Search text, checkbox states and
    // whether Clear is enabled are all derived from this one value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Filter Card using responsive dimens
    Surface(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .padding(dimens.paddingXLarge),
        shape = RoundedCornerShape(dimens.cornerXLarge),
        color = MaterialTheme.colorScheme.surface
    ) {
        // The fixed-height parts (header, search row, spacers, buttons) take their natural height,
        // and the sections grid gets weight(1f), so it receives whatever height remains in the
        // column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(dimens.paddingXXXLarge)
        ) {
            // Blue Header Section using responsive utilities
            FilterBlueHeader()
            Spacer(modifier = Modifier.height(dimens.paddingXLarge))

            // Search and Filter Zones Row using ViewModel events
            FilterSearchRow(
                searchQuery = uiState.searchQuery,
                onSearchChanged = { query ->
                    viewModel.handleEvent(FilterUIEvent.SearchQueryChanged(query))
                },
                onFilterZonesClick = onFilterZonesClick
            )
            // Spacing between the search row and the grid uses the same XLarge gap as the one
            // under the header.
            Spacer(modifier = Modifier.height(dimens.paddingXLarge))

            // Filter Sections Grid using responsive items
            FilterSectionsGrid(
                uiState = uiState,
                modifier = Modifier.weight(1f),
                onEvent = viewModel::handleEvent
            )
            // The wider XXXLarge gap above the buttons matches the column's outer padding.
            Spacer(modifier = Modifier.height(dimens.paddingXXXLarge))

            // Action Buttons using ViewModel computed properties
            FilterActionButtons(
                onClearAll = {
                    viewModel.handleEvent(FilterUIEvent.ClearAllFilters)
                },
                onCancel = onDismiss,
                onApply = {
                    viewModel.handleEvent(FilterUIEvent.ApplyFilters)
                },
                hasActiveFilters = uiState.criteria.hasActiveFilters()
            )
        }
    }
}

/**
 * Initialize ViewModel with necessary data and callbacks
 */
@Composable
private fun InitializeFilterViewModel(
    viewModel: FilterViewModel,
    initialCriteria: KdsFilterCriteria,
    onApplyFilters: (KdsFilterCriteria) -> Unit,
    onClearFilters: () -> Unit,
    onDismiss: () -> Unit
) {
    // The effect is keyed only on initialCriteria, so it runs once on entry and restarts only when
    // a criteria that is not equal arrives. The callback lambdas are not keys, so the view model
    // keeps the ones captured at the last run even if the caller passes new lambdas with the same
    // criteria.
    LaunchedEffect(initialCriteria) {
        // Filtered orders are refreshed before the criteria are set, and the callbacks are
        // registered last of the three calls.
        viewModel.refreshFilteredOrders()
        viewModel.setCurrentCriteria(initialCriteria)
        // Each wrapped callback runs the caller's handler first and onDismiss second. The parent
        // therefore receives the new criteria, or the clear notice, before it is asked to close
        // the dialog.
        viewModel.setCallbacks(
            onApplied = {
                onApplyFilters(it)
                onDismiss()
            },
            onCleared = {
                onClearFilters()
                onDismiss()
            }
        )
    }
}

/**
 * Search row component using responsive dimensions
 */
@Composable
private fun FilterSearchRow(
    searchQuery: String,
    onSearchChanged: (String) -> Unit,
    onFilterZonesClick: (() -> Unit)?
) {
    // Both children of the row share the Medium gap from these dimens.
    val dimens = responsiveDimens()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the search field all the width the zones button does not use. When the
        // button is absent, the field spans the full row.
        FilterSearchField(
            searchQuery = searchQuery,
            onSearchChanged = onSearchChanged,
            modifier = Modifier.weight(1f)
        )

        // The zones button is rendered only when the caller supplies a handler, so passing null
        // hides it entirely rather than showing it disabled.
        onFilterZonesClick?.let { onClick ->
            FilterZonesButton(onClick = onClick)
        }
    }
}

/**
 * Filter zones button using responsive dimens
 */
@Composable
private fun FilterZonesButton(onClick: () -> Unit) {
    val dimens = responsiveDimens()
    // The theme flag picks between two gray shades, keeping the button readable on both dark and
    // light surfaces.
    val isDark = AppTheme.isDarkTheme

    // Padding is Large horizontally and Medium vertically, giving the button a wider than tall
    // touch area.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isDark) Palette.gray600 else Palette.gray400,
            contentColor = if (isDark) Palette.white500 else Palette.black500
        ),
        contentPadding = PaddingValues(dimens.paddingLarge, dimens.paddingMedium)
    ) {
        // The icon has no content description because the text label beside it already names the
        // action.
        Icon(
            imageVector = Icons.Default.FilterList,
            contentDescription = null,
            modifier = Modifier.size(dimens.iconMedium)
        )
        Spacer(modifier = Modifier.width(dimens.paddingSmall))
        Text(
            text = stringResource(R.string.filterzones),
            fontSize = dimens.textMedium,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Filter sections grid using responsive 2x2 grid
 */
@Composable
private fun FilterSectionsGrid(
    uiState: FilterUIState,
    modifier: Modifier = Modifier,
    onEvent: (FilterUIEvent) -> Unit
) {
    // Both grid gaps use the same XLarge spacing, so the four section cards are evenly separated
    // in both directions.
    val dimens = responsiveDimens()

    // Fixed two columns with exactly four items lays the sections out 2x2: zones and tables on
    // the first row, articles and order numbers on the second.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(dimens.paddingXLarge),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingXLarge)
    ) {
        // Zones Section
        item { ZonesSectionItem(uiState, onEvent)(this) }

        // Tables Section
        item { TablesSectionItem(uiState, onEvent)(this) }

        // Articles Section
        item { ArticleFilterItem(uiState, onEvent)(this) }

        // Order Numbers Section
        item { OrderNumberFilterItem(uiState, onEvent)(this) }
    }
}

// ========== Internal Composable Components ==========

@Composable
private fun FilterBlueHeader() {
    val dimens = responsiveDimens()

    // The primary-coloured background spans the full width, and the padding is applied after it,
    // so the colour also fills the padded area around the title.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primary)
            .padding(horizontal = dimens.paddingXLarge, vertical = dimens.paddingLarge),
        contentAlignment = Alignment.TopStart
    ) {
        // The title is drawn in fixed white on the primary colour instead of a theme "on" colour.
        Text(
            text = stringResource(R.string.filter_advanced_title),
            color = Palette.white500,
            fontSize = dimens.textXXLarge,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A controlled text field: it shows exactly searchQuery and forwards every edit through
 * onSearchChanged without keeping text of its own. Typed text appears only after the caller feeds
 * the new query back in, which here happens through the view model's SearchQueryChanged event. The
 * field is single line, and its focused border switches to the primary colour.
 */
@Composable
private fun FilterSearchField(
    searchQuery: String,
    onSearchChanged: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val dimens = responsiveDimens()

    OutlinedTextField(
        value = searchQuery,
        onValueChange = onSearchChanged,
        modifier = modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = dimens.textLarge),
        placeholder = {
            Text(
                text = stringResource(R.string.filter_advanced_search_placeholder),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = dimens.textLarge,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(dimens.iconMedium),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        singleLine = true,
        shape = RoundedCornerShape(dimens.cornerLarge),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline
        )
    )
}

/**
 * A titled card for one filter category. When options is empty it shows a placeholder message;
 * otherwise it shows a two-column grid of checkbox cards. Which options are ticked is decided only
 * by membership in selectedOptions, and a tap reports the option's text through onOptionToggled,
 * leaving any change of the set to the caller.
 */
@Composable
internal fun FilterSectionGrid(
    title: String,
    options: List<String>,
    selectedOptions: Set<String>,
    onOptionToggled: (String) -> Unit
) {
    val dimens = responsiveDimens()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(dimens.cornerLarge),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = dimens.elevationMedium)
    ) {
        Column(
            modifier = Modifier.padding(dimens.paddingXLarge)
        ) {
            // Section Header
            Row(
                modifier = Modifier.padding(bottom = dimens.paddingLarge),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A small rounded square in the primary colour serves as the section marker before
                // the title. Its side comes from dimens.size(8f).
                Box(
                    modifier = Modifier
                        .size(dimens.size(8f))
                        .background(
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(dimens.cornerSmall)
                        )
                )
                Spacer(modifier = Modifier.width(dimens.paddingLarge))
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = dimens.textLarge,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            // Section Content with 2-column grid
            if (options.isEmpty()) {
                // With no options, a tinted box with a "no items" message is shown instead of
                // building an empty grid.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                            shape = RoundedCornerShape(dimens.cornerMedium)
                        )
                        .padding(dimens.paddingLarge),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.filter_no_items),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = dimens.textMedium,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // 2-column grid layout
                Box(
                    modifier = Modifier.heightIn(
                        min = dimens.size(120f),
                        max = dimens.size(180f)
                    ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The enclosing heightIn box bounds this grid to between dimens.size(120f) and
                    // dimens.size(180f). That bound matters because the card sits inside an item
                    // of the outer LazyVerticalGrid, which measures its items with unbounded
                    // height, and a vertically scrolling lazy grid cannot be measured with an
                    // infinite maximum height. Options that need more than the maximum height
                    // scroll inside the card.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        verticalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
                        horizontalArrangement = Arrangement.spacedBy(dimens.paddingLarge)
                    ) {
                        // Items are laid out in list order, two per row, and checked state is
                        // looked up by text. Two equal strings in options would therefore both
                        // show as ticked and both toggle the same value.
                        items(options) { option ->
                            FilterCheckboxItem(
                                text = option,
                                isChecked = selectedOptions.contains(option),
                                onCheckedChange = {
                                    onOptionToggled(option)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The whole card is the click target.
 */
@Composable
internal fun FilterCheckboxItem(
    text: String,
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Padding, corner, elevation and text sizes all come from this one dimens value.
    val dimens = responsiveDimens()

    // The unchecked background comes from the app's own colour set rather than the Material
    // scheme.
    val uncheckedCardBackground = AppTheme.colors.uncheckedCardBackground

    // The click lambda is remembered per isChecked and onCheckedChange and always sends the
    // opposite of the current state. For example, a card showing isChecked = false reports true
    // when tapped.
    Card(
        onClick = remember(isChecked, onCheckedChange) {
            { onCheckedChange(!isChecked) }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = dimens.paddingXSmall),
        shape = RoundedCornerShape(dimens.cornerMedium),
        colors = CardDefaults.cardColors(
            containerColor = if (isChecked) {
                // Checked cards use primaryContainer; the text colour below pairs it with
                // onPrimaryContainer.
                MaterialTheme.colorScheme.primaryContainer
            } else {
                uncheckedCardBackground
            }
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isChecked) dimens.elevationMedium else dimens.elevationSmall
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dimens.paddingLarge, vertical = dimens.paddingMedium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onCheckedChange is null, so the checkbox only displays the state and does not handle
            // taps itself. A tap on it falls through to the card's single onClick, so one tap
            // produces one toggle.
            Checkbox(
                checked = isChecked,
                onCheckedChange = null,
                modifier = Modifier.size(dimens.iconMedium),
                colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.primary,
                    uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    checkmarkColor = MaterialTheme.colorScheme.onPrimary
                )
            )
            Spacer(modifier = Modifier.width(dimens.paddingMedium))
            // weight(1f) lets the label take the width left after the checkbox and spacer, so long
            // option names wrap inside the card instead of pushing it wider.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = if (isChecked) {
                    // This colour matches the primaryContainer background of a checked card.
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    // Unchecked text uses onSurface over the custom unchecked background.
                    MaterialTheme.colorScheme.onSurface
                },
                fontSize = dimens.textMedium,
                fontWeight = if (isChecked) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Three equal-width buttons, each weighted 1f. Clear is enabled only when hasActiveFilters is
 * true, and its content and border fade to 38% and 12% alpha when disabled. Cancel is always
 * enabled and keeps a faint border, while Apply is a filled primary button with white text.
 */
@Composable
internal fun FilterActionButtons(
    onClearAll: () -> Unit,
    onCancel: () -> Unit,
    onApply: () -> Unit,
    hasActiveFilters: Boolean
) {
    val dimens = responsiveDimens()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingLarge),
        verticalAlignment = Alignment.Top
    ) {
        // Clear All Button
        OutlinedButton(
            onClick = onClearAll,
            modifier = Modifier.weight(1f),
            enabled = hasActiveFilters,
            shape = RoundedCornerShape(dimens.cornerLarge),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
                disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            ),
            border = BorderStroke(
                dimens.size(1f),
                if (hasActiveFilters) {
                    // With filters active, the error-coloured border matches the error-coloured
                    // text, marking Clear as the destructive choice.
                    MaterialTheme.colorScheme.error
                } else {
                    // This is the same faint 12% onSurface border that Cancel always uses, so a
                    // disabled Clear looks like a plain button.
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                }
            )
        ) {
            // All three labels share SemiBold weight, Medium size and the labelLarge style, so
            // only colour and fill tell the buttons apart.
            Text(
                text = stringResource(R.string.filter_advanced_clear),
                fontWeight = FontWeight.SemiBold,
                fontSize = dimens.textMedium,
                style = MaterialTheme.typography.labelLarge
            )
        }

        // Cancel Button
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(dimens.cornerLarge),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
            border = BorderStroke(
                dimens.size(1f),
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
            )
        ) {
            Text(
                text = stringResource(R.string.filter_advanced_cancel),
                fontWeight = FontWeight.SemiBold,
                fontSize = dimens.textMedium,
                style = MaterialTheme.typography.labelLarge
            )
        }

        // Apply Button
        Button(
            onClick = onApply,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(dimens.cornerLarge),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = Palette.white500
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = dimens.elevationMedium
            )
        ) {
            // The Apply label is white to contrast with the filled primary background set in the
            // button colours above.
            Text(
                text = stringResource(R.string.filter_advanced_filter),
                fontWeight = FontWeight.SemiBold,
                fontSize = dimens.textMedium,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

// ========== Previews ==========

/**
 * Preview helper for filter checkbox items
 */
@Preview(name = "Filter Checkbox - Checked", group = "Filters")
@Composable
private fun PreviewFilterCheckboxItemChecked() = AppTheme {
    // Shows the checked style: primaryContainer background, SemiBold text and medium elevation.
    FilterCheckboxItem(
        text = "Dine In",
        isChecked = true,
        onCheckedChange = {}
    )
}

@Preview(name = "Filter Checkbox - Unchecked", group = "Filters")
@Composable
private fun PreviewFilterCheckboxItemUnchecked() = AppTheme(darkTheme = true) {
    // Pairs the unchecked state with the dark theme, so the custom unchecked background is
    // previewed in dark mode.
    FilterCheckboxItem(
        text = "Main Hall",
        isChecked = false,
        onCheckedChange = {}
    )
}

@Preview(name = "Filter Section Grid", group = "Filters")
@Composable
private fun PreviewFilterSectionGrid() = AppTheme {
    // "Square Kiosk" is selected but not among the options, so only "Dine In" renders as ticked.
    // Selected entries without a matching option are simply not shown. With five options in two
    // columns, the last row holds a single item.
    FilterSectionGrid(
        title = "Service Types",
        options = listOf("Dine In", "Take Away", "Delivery", "Kiosk", "Self Service"),
        selectedOptions = setOf("Dine In", "Square Kiosk"),
        onOptionToggled = {}
    )
}

@Preview(name = "Filter Action Buttons", group = "Filters")
@Composable
private fun PreviewFilterActionButtons() = AppTheme {
    // Passing hasActiveFilters = true previews Clear in its enabled, error-coloured state.
    FilterActionButtons(
        onClearAll = {},
        onCancel = {},
        onApply = {},
        hasActiveFilters = true
    )
}
