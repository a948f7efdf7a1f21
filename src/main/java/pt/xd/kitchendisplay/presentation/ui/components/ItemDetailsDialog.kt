/*
 * Shows a dialog with an order item's name, category, ingredients and preparation method, plus
 * controls that mark the item sold out for a chosen duration or available again. ItemDetailsDialog
 * works out the name and category from the order content. A coroutine keyed on the item key id
 * then reads the local item row, publishes its availability to ItemAvailabilityState, and loads
 * the preparation method and ingredients into Compose state. ItemDetailsDialogContent only renders
 * the values it is given. Every availability change does three things in order: it updates
 * ItemAvailabilityState, calls ItemAvailabilityUtils.changeItemAvailability, and writes the local
 * database through updateLocalItemAvailability.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.utils.ItemAvailabilityUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenItem
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Dialog component that displays ingredients and preparation method for a product.
 *
 * @param content The order content to display information for
 * @param onDismiss Callback when dialog is dismissed
 * @param modifier Modifier for customization
 * @param itemId Id of the item whose availability can be changed from the dialog
 */
@Composable
fun ItemDetailsDialog(
    content: MobileKitchenOrderContent,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    itemId: String? = null
) {
    val context = LocalContext.current
    // Prefers a non-empty short name, then the description, then an empty string. For example,
    // short name "Steak" with description "Grilled sirloin" gives "Steak", while an empty short
    // name with description "Grilled sirloin" gives "Grilled sirloin".
    val itemName = content.itemShortName?.takeIf { it.isNotEmpty() } ?: content.itemDescription ?: ""
    // The description becomes the category subtitle only when the short name is also present, so
    // the same text is never shown as both title and subtitle. With no short name the category is
    // "" and the subtitle row is hidden.
    val category = if (!content.itemShortName.isNullOrEmpty() && content.itemDescription?.isNotEmpty() == true) {
        content.itemDescription!!
    } else ""

    // Both values start empty and are filled by the effect below. Until then the content shows the
    // no-data message.
    var preparationMethod by remember { mutableStateOf<String?>(null) }
    var ingredients by remember { mutableStateOf<List<Ingredient>>(emptyList()) }

    // The effect restarts, cancelling any earlier run, only when itemKeyId changes. If the key is
    // null or empty it returns at once, so the dialog keeps showing the no-data message.
    LaunchedEffect(content.itemKeyId) {
        // Inside the effect, itemId names content.itemKeyId and shadows the function parameter of
        // the same name. The parameter, not this value, is what gets passed to the content's
        // availability section.
        val itemId = content.itemKeyId
        if (itemId.isNullOrEmpty()) return@LaunchedEffect
        // Database reads run on Dispatchers.IO so the composition thread is not blocked. The
        // effect suspends here until the row is read.
        val menuItem = withContext(Dispatchers.IO) {
            loadItemFromDb(context, itemId)
        }
        // A missing row skips the availability update but still goes on to load details. The
        // availability index is derived from the row's unavailableUntil and restrictedAvailability
        // fields.
        menuItem?.let { menuItemShort ->
            val availabilityIndex = ItemAvailabilityUtils.calculateAvailabilityIndex(
                menuItemShort.unavailableUntil,
                menuItemShort.restrictedAvailability
            )
            // Seeds the shared availability state from the stored row before details load. If the
            // derived name is blank, the row's name (or "") is stored instead.
            ItemAvailabilityState.set(
                itemId,
                availabilityIndex,
                menuItemShort.unavailableUntil,
                itemName.ifBlank { menuItemShort.name ?: "" }
            )
        }
        // The callbacks assign the remembered state from the IO dispatcher, and each assignment
        // triggers a recomposition with the new values. The preparation method is delivered before
        // the ingredients.
        withContext(Dispatchers.IO) { loadDetailsFromDb(context, itemId, { preparationMethod = it }, { raw ->
            ingredients = raw
        }) }
    }

    // An empty list stays empty, and the content then leaves out the ingredients card.
    val loadedIngredients = ingredients.takeIf { it.isNotEmpty() } ?: emptyList()
    // A null method (not loaded yet) becomes "", which the content treats as having no preparation
    // method.
    val prepText = preparationMethod ?: ""

    Dialog(onDismissRequest = onDismiss) {
        // Receives the caller's itemId parameter, so the availability controls appear only when a
        // caller supplies one.
        ItemDetailsDialogContent(
            itemName = itemName,
            category = category,
            ingredients = loadedIngredients,
            preparationMethod = prepText,
            onDismiss = onDismiss,
            modifier = modifier,
            itemId = itemId
        )
    }
}

/**
 * Fills both sections with sample data so the two weighted cards can be seen sharing the body
 * height.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewItemDetailsDialogWithData() {
    AppTheme {
        ItemDetailsDialogContent(
            itemName = "Portuguese Steak",
            category = "Main Course",
            ingredients = listOf(
                Ingredient("Beef Steak", "0.5", "kg"),
                Ingredient("Olive Oil", "2", "tbsp"),
                Ingredient("Garlic", "3", "cloves"),
                Ingredient("Salt", "1", "tsp"),
                Ingredient("Black Pepper", "0.5", "tsp"),
                Ingredient("Fresh Parsley", "1", "sprig")
            ),
            preparationMethod = "1. Season the steak with salt and pepper on both sides.\n" +
                    "2. Heat olive oil in a pan over high heat.\n" +
                    "3. Cook steak for 3-4 minutes each side for medium-rare.\n" +
                    "4. Let rest for 5 minutes before serving.\n" +
                    "5. Garnish with chopped parsley.",
            onDismiss = {},
            itemId = "preview-item-id"
        )
    }
}

/**
 * Empty ingredients and method show the no-data message. The non-empty itemId still shows the
 * availability section below it.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewItemDetailsDialogNoData() {
    AppTheme {
        ItemDetailsDialogContent(
            itemName = "Simple Item",
            category = "",
            ingredients = emptyList(),
            preparationMethod = "",
            onDismiss = {},
            itemId = "preview-item-no-data-id"
        )
    }
}

/**
 * Passes true to AppTheme together with the night uiMode, so the cards are drawn with the dark
 * colour scheme.
 */
@Preview(showBackground = true, uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES)
@Composable
private fun PreviewItemDetailsDialogDarkMode() {
    AppTheme(true) {
        ItemDetailsDialogContent(
            itemName = "Portuguese Steak",
            category = "Main Course",
            ingredients = listOf(
                Ingredient("Beef Steak", "0.5", "kg"),
                Ingredient("Olive Oil", "2", "tbsp"),
                Ingredient("Garlic", "3", "cloves")
            ),
            preparationMethod = "1. Season the steak with salt and pepper on both sides.\n" +
                    "2. Heat olive oil in a pan over high heat.\n" +
                    "3. Cook steak for 3-4 minutes each side.",
            onDismiss = {},
            itemId = "preview-dark-item-id"
        )
    }
}

/**
 * Stateless body of the dialog. Its layout is a close button, the title with an optional sold-out
 * badge, an optional category, a body area that takes the remaining height, and an optional
 * availability section pinned below it.
 */
@Composable
internal fun ItemDetailsDialogContent(
    itemName: String,
    category: String,
    ingredients: List<Ingredient>,
    preparationMethod: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    itemId: String? = null
) {
    val responsiveDimens = responsiveDimens()
    // Any non-zero index is treated as sold out. It controls both the badge and which availability
    // controls appear.
    val availabilityIndex = getItemAvailabilityIndex(itemId)
    
    // The card fills the width but only 90% of the height the dialog window allows, leaving a
    // margin around the dialog.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f)
            .padding(responsiveDimens.paddingMedium),
        shape = RoundedCornerShape(responsiveDimens.cornerXLarge),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = responsiveDimens.elevationXXLarge
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(responsiveDimens.paddingXLarge)
        ) {
            // This row holds only the close button, which calls the same onDismiss the dialog gets
            // for outside taps and back presses.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
                }
            }

            Spacer(modifier = Modifier.height(responsiveDimens.paddingMedium))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = itemName,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = responsiveDimens.textXXLarge,
                    fontWeight = FontWeight.Bold
                )

                // The name takes weight(1f), so a long name wraps instead of pushing the badge out
                // of the row.
                if (availabilityIndex != 0) {
                    Spacer(modifier = Modifier.width(responsiveDimens.paddingSmall))
                    UnavailableBadge()
                }
            }

            if (category?.isNotEmpty() == true) {
                Spacer(modifier = Modifier.height(responsiveDimens.paddingXSmall))
                Text(
                    text = category,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = responsiveDimens.textLarge
                )
            }

            Spacer(modifier = Modifier.height(responsiveDimens.paddingLarge))

            // weight(1f) gives this column all the height the header and availability section
            // leave free. This keeps the availability controls at the bottom of the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(responsiveDimens.paddingLarge)
            ) {
                // The safe calls are on non-null parameters, so each flag simply means the value
                // is non-empty.
                val hasIngredients = ingredients?.isNotEmpty() == true
                val hasPreparationMethod = preparationMethod?.isNotEmpty() == true

                // The message appears only when both sections are empty. It is also what shows
                // while the details are still loading.
                if (!hasIngredients && !hasPreparationMethod) {
                    Text(
                        text = stringResource(R.string.item_details_no_data),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = 0.dp,
                                vertical = responsiveDimens.paddingXLarge
                            ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = responsiveDimens.textLarge,
                        textAlign = TextAlign.Center
                    )
                } else {
                    if (hasIngredients == true) {
                        // Each section card has weight(1f). When both are shown they split the
                        // body height equally, and a single card takes all of it.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            shape = RoundedCornerShape(responsiveDimens.cornerMedium),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant
                            ),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            IngredientsList(
                                responsiveDimens,
                                ingredients
                            )
                        }
                    }

                    if (hasPreparationMethod) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            shape = RoundedCornerShape(responsiveDimens.cornerMedium),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant
                            ),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            PreparationMethodText(
                                responsiveDimens,
                                preparationMethod
                            )
                        }
                    }
                }
            }

            // The availability section needs an id to write to, so it is left out for a null or
            // empty id.
            if (!itemId.isNullOrEmpty()) {
                Spacer(modifier = Modifier.height(responsiveDimens.paddingMedium))
                ItemAvailabilitySection(
                    itemId = itemId,
                    itemName = itemName,
                    selectedIndex = availabilityIndex
                )
            }
        }
    }
}

/**
 * Lets staff mark an item sold out or available again. Index 0 means available, and 1 to 4 pick a
 * sold-out duration.
 */
@Composable
private fun ItemAvailabilitySection(
    itemId: String,
    itemName: String,
    selectedIndex: Int
) {
    val responsiveDimens = responsiveDimens()
    // The duration buttons stay hidden until the sold-out button is tapped. A second tap hides
    // them again.
    var showDurationOptions by remember { mutableStateOf(false) }
    val context = LocalContext.current

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.availability),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(modifier = Modifier.height(responsiveDimens.paddingSmall))

        // An available item gets the button that reveals durations. A sold-out item gets its
        // duration text and a button to make it available.
        if (selectedIndex == 0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(responsiveDimens.paddingMedium, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {

                Button(
                    onClick = { showDurationOptions = !showDurationOptions },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(text = stringResource(R.string.mark_as_sold_out))
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(responsiveDimens.paddingSmall)
            ) {
                Text(
                    text = stringResource(R.string.sold_out_duration, getDurationLabel(selectedIndex)),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )

                // Clears the sold-out state by setting index 0, with no unavailableUntil, in
                // memory, then remotely, then in the local database. Setting state first lets the
                // UI switch back straight away.
                OutlinedButton(
                    onClick = {
                        ItemAvailabilityState.set(itemId, 0)
                        ItemAvailabilityUtils.changeItemAvailability(context, itemId, 0)
                        updateLocalItemAvailability(context, itemId, 0, 0)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = stringResource(R.string.mark_as_available))
                }
            }
        }

        // Also checks selectedIndex so the options hide once the item is no longer available, even
        // though showDurationOptions may still be true.
        if (showDurationOptions && selectedIndex == 0) {
            Spacer(modifier = Modifier.height(responsiveDimens.paddingSmall))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(responsiveDimens.paddingSmall),
                verticalAlignment = Alignment.Top
            ) {
                // Index k maps to a duration label: 1 is 3 hours, 2 is 6, 3 is 12 and 4 is 24. The
                // same index goes to calculateUnavailableUntil and to the remote and local writes.
                // On a tap, the computed end time is stored with the item name, and the options
                // collapse.
                listOf(
                    1 to stringResource(R.string.hours_3),
                    2 to stringResource(R.string.hours_6),
                    3 to stringResource(R.string.hours_12),
                    4 to stringResource(R.string.hours_24)
                ).forEach { (index, label) ->
                    OutlinedButton(
                        onClick = {
                            val unavailableUntil = ItemAvailabilityUtils.calculateUnavailableUntil(index)
                            ItemAvailabilityState.set(itemId, index, unavailableUntil, itemName)
                            ItemAvailabilityUtils.changeItemAvailability(context, itemId, index)
                            updateLocalItemAvailability(context, itemId, index, unavailableUntil)
                            showDurationOptions = false
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(text = label, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Uses the same index-to-label mapping as the duration buttons. Any index outside 1 to 4 yields an
 * empty label in the sold-out message.
 */
@Composable
private fun getDurationLabel(index: Int): String {
    return when (index) {
        1 -> stringResource(R.string.hours_3)
        2 -> stringResource(R.string.hours_6)
        3 -> stringResource(R.string.hours_12)
        4 -> stringResource(R.string.hours_24)
        else -> ""
    }
}

/**
 * Shows whole numbers without decimals and other numbers with at most two decimals, with trailing
 * zeros removed. For example, "2.0" becomes "2", "0.50" becomes "0.5" via "0.50" then trimming,
 * and "1.333" becomes "1.33". Text that is not a number is returned unchanged.
 */
internal fun formatQuantity(quantity: String): String {
    return try {
        // Tests for a whole number with numValue % 1 == 0.0. Other values are formatted with
        // "%.2f" in the default locale, then trailing '0' and a final '.' are trimmed, so "1.001"
        // becomes "1.00", then "1.", then "1".
        quantity.toDoubleOrNull()?.let { numValue ->
            if (numValue % 1 == 0.0) {
                "%d".format(numValue.toInt())
            } else {
                "%.2f".format(numValue).trimEnd('0').trimEnd('.')
            }
        } ?: quantity
    } catch (e: Exception) {
        // Logs the error and returns the input unchanged, so a formatting error never fails the
        // ingredient row.
        AppLogger.logError(pt.xd.xdmapi.R.string.error, "Error formatting quantity: $quantity", e)
        quantity
    }
}

private val MobileKitchenOrderContent.ingredientsList: List<Map<String, Any?>>?
    get() = try {
        val ingredientsField = javaClass.getDeclaredField("ingredients")
        ingredientsField.isAccessible = true
        ingredientsField.get(this) as? List<Map<String, Any?>>
    } catch (e: Exception) {
        AppLogger.logError(
            pt.xd.xdmapi.R.string.error,
            "Error accessing ingredients field via reflection",
            e
        )
        null
    }

/**
 * Writes the availability change to the local database so later reads of the item row match the
 * new state. It runs on the calling thread and opens a new OfflineDataProvider for each call.
 */
private fun updateLocalItemAvailability(
    context: Context,
    itemId: String,
    availabilityIndex: Int,
    unavailableUntil: Long
) {
    try {
        val offlineDataProvider = OfflineDataProvider(context)
        // Index 0 is stored as 0, and any sold-out index (1 to 4) is stored as 1, together with
        // the unavailableUntil value the caller computed (0 when marking available).
        val available = if (availabilityIndex == 0) 0 else 1
        offlineDataProvider.updateItemAvailability(itemId, available, unavailableUntil)
    } catch (e: Exception) {
        AppLogger.logError(
            pt.xd.xdmapi.R.string.error,
            "Error updating local item availability for itemId: $itemId",
            e
        )
    }
}

/**
 * Draws the ingredients heading above a lazily composed list. A long list scrolls inside its
 * weighted card.
 */
@Composable
private fun IngredientsList(
    responsiveDimens: ResponsiveDimens,
    ingredients: List<Ingredient>
) {
    Column(modifier = Modifier.padding(responsiveDimens.paddingLarge)) {
        Text(
            text = stringResource(R.string.ingredients),
            color = MaterialTheme.colorScheme.primary,
            fontSize = responsiveDimens.textLarge,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(responsiveDimens.paddingSmall))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(responsiveDimens.paddingXSmall)) {
            items(ingredients) { ingredient ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = ingredient.name,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = responsiveDimens.textMedium
                    )
                    Spacer(modifier = Modifier.width(responsiveDimens.paddingMedium))
                    // Joins the formatted quantity and the unit, then trims, so an empty unit
                    // leaves no trailing space. For example, ("Garlic", "3", "cloves") gives "3
                    // cloves" and ("Salt", "1.0", "") gives "1".
                    Text(
                        text = "${formatQuantity(ingredient.quantity)} ${ingredient.unit}".trim(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = responsiveDimens.textMedium,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

@Composable
private fun PreparationMethodText(
    responsiveDimens: ResponsiveDimens,
    preparationMethod: String
) {
    Column(modifier = Modifier.padding(responsiveDimens.paddingLarge)) {
        Text(
            text = stringResource(R.string.preparation_method),
            color = MaterialTheme.colorScheme.primary,
            fontSize = responsiveDimens.textLarge,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(responsiveDimens.paddingSmall))
        // verticalScroll lets a long method scroll inside the fixed card height instead of being
        // clipped.
        Text(
            text = preparationMethod,
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = responsiveDimens.textMedium
        )
    }
}

/**
 * Reads the item row from the local items table, or null when it is not there.
 */
private fun loadItemFromDb(context: Context, itemId: String): MobileKitchenItem? =
    OfflineDataProvider(context).getItem(itemId)

/**
 * Reads the preparation method from the items table and the ingredients from items_compositions.
 */
private fun loadDetailsFromDb(
    context: Context,
    itemId: String,
    onPreparationMethod: (String) -> Unit,
    onIngredients: (List<Ingredient>) -> Unit
) {
    // Both reads use this one provider and run on whatever thread calls this function; in the
    // dialog that is Dispatchers.IO.
    val offlineDataProvider = OfflineDataProvider(context)
    // The preparation method is delivered first, so it can appear before the ingredients arrive.
    onPreparationMethod(offlineDataProvider.getItemPreparationMethod(itemId))
    // Each composition entry is destructured by position as description, quantity and unit, and
    // the quantity is turned into text with toString for Ingredient.
    onIngredients(
        offlineDataProvider.getItemCompositions(itemId).map { (description, quantity, unit) ->
            Ingredient(description, quantity.toString(), unit)
        }
    )
}
