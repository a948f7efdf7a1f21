/*
 * Shows a modal dialog for viewing or editing which printers are in use. PrinterManagementDialog
 * keeps MutableState holders for loading, a read-only flag, the area name, a read-only PrinterInfo
 * list and per-printer Booleans. It fills them once on the IO dispatcher through loadPrinterState,
 * then passes them with the preferences to PrinterManagementDialogCardContent inside a Card.
 * ReadOnlyPrintersContent lists printers by name and id. EditablePrintersContent draws one
 * checkbox per Boolean and reports each change as a whole new list through a callback.
 * loadEditablePrinterStates turns the JSON list stored under the "printers" key into those
 * Booleans.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.utils.SecurePreferences

/**
 * Closes through onDismiss on back press or an outside tap. onSave is only forwarded to the card
 * content, so what saving does is decided there and by the caller.
 */
@Composable
fun PrinterManagementDialog(
    onDismiss: () -> Unit,
    onSave: () -> Unit = {}
) {
    // Dimensions come from responsiveDimens, so the padding, elevation and text sizes below follow
    // that helper rather than fixed values.
    val res = responsiveDimens()
    val context = LocalContext.current
    // The holders themselves, not their values, are passed to loadPrinterState and to the card
    // content, so those functions can both read and write the shared state. isLoading starts true
    // so the first frames show the loading state until the effect finishes.
    val isLoading = remember { mutableStateOf(true) }
    val useReadOnlyMode = remember { mutableStateOf(false) }
    val productionAreaName = remember { mutableStateOf<String?>(null) }
    val readOnlyPrinters = remember { mutableStateOf<List<PrinterInfo>>(emptyList()) }

    // Initialize preferences with access to context
    val preferences = remember { SecurePreferences.getEncryptedPreferences(context) }
    // Starts empty and stays empty until loading writes a list, so an editable screen drawn before
    // then would show no checkboxes.
    val editablePrinterStates = remember { mutableStateOf<List<Boolean>>(emptyList()) }

    // Keyed on Unit, so loading runs once each time the dialog enters composition. It does not
    // rerun when state changes. The flag that ends loading is set on the main thread, where the
    // dialog composes, after every other value is in place.
    LaunchedEffect(Unit) {
        // loadPrinterState gets this local holder instead of isLoading, so work on the IO thread
        // never writes the state the dialog reads. The result reaches the screen only through the
        // copy made at the end of the effect.
        val loading = mutableStateOf(true)
        withContext(Dispatchers.IO) {
            loadPrinterState(
                context = context,
                prefs = preferences,
                productionAreaName = productionAreaName,
                useReadOnlyMode = useReadOnlyMode,
                readOnlyPrinters = readOnlyPrinters,
                editablePrinterStates = editablePrinterStates,
                isLoading = loading
            )
        }
        // Runs only after the IO block returns, so every other holder already has its loaded value
        // by the time loading ends.
        withContext(Dispatchers.Main) { isLoading.value = loading.value }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // The card takes 85% of the available height. That leaves the inner columns a fixed space
        // in which their weighted lists can scroll.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .padding(res.paddingXLarge),
            elevation = CardDefaults.cardElevation(defaultElevation = res.elevationXXLarge)
        ) {
            // PrinterManagementDialogCardContent returns a function, and the trailing (this) calls
            // it with the Card's column scope. Without that call nothing would be drawn inside the
            // card.
            PrinterManagementDialogCardContent(
                dimens = res,
                onDismiss = onDismiss,
                isLoading = isLoading,
                useReadOnlyMode = useReadOnlyMode,
                productionAreaName = productionAreaName,
                readOnlyPrinters = readOnlyPrinters,
                editablePrinterStates = editablePrinterStates,
                prefs = preferences,
                onSave = onSave
            )(this)
        }
    }

}

@Composable
internal fun ReadOnlyPrintersContent(
    productionAreaName: String?,
    printers: List<PrinterInfo>,
    onDismiss: () -> Unit
) {
    val res = responsiveDimens()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header with area information
        Text(
            text = stringResource(R.string.printers_configuration),
            fontSize = res.textXXLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = res.paddingMedium)
        )

        // The area line is left out when no area name was loaded. The header and the notice card
        // still show.
        if (productionAreaName != null) {
            Text(
                text = stringResource(R.string.printers_for_area, productionAreaName),
                fontSize = res.textMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = res.paddingMedium)
            )
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = res.paddingLarge),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer
            )
        ) {
            Text(
                text = stringResource(R.string.printers_readonly_notice),
                fontSize = res.textSmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(res.paddingMedium),
                textAlign = TextAlign.Center
            )
        }

        // Printers list
        Text(
            text = pluralStringResource(R.plurals.printers_assigned_count, printers.size, printers.size),
            fontSize = res.textSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = res.paddingMedium)
        )

        // weight(1f) gives the list all the height left over after the header, notice and count.
        // Long lists scroll there while the Close button stays in view below.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(res.paddingSmall)
        ) {
            // Items have no key, so rows are identified by position in printers.
            items(printers) { printerInfo ->
                PrinterReadOnlyItem(printer = printerInfo)
            }
        }

        Button(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = res.paddingXLarge),

        ) {
            Text(stringResource(R.string.close))
        }
    }
}

/**
 * The composable is stateless. It shows printerStates as given and changes nothing by itself, so
 * the caller must store each list passed to onPrinterStatesChange, or the checkboxes will not
 * move.
 */
@Composable
internal fun EditablePrintersContent(
    productionAreaName: String? = null,
    printerStates: List<Boolean>,
    onPrinterStatesChange: (List<Boolean>) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit
) {
    val res=responsiveDimens()
    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = stringResource(R.string.manageprinters),
            fontSize = res.textXXLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = if (productionAreaName != null) res.paddingMedium else res.paddingXLarge)
        )

        if (productionAreaName != null) {
            Text(
                text = stringResource(R.string.printers_for_area, productionAreaName),
                fontSize = res.textMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = res.paddingXLarge)
            )
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(res.paddingMedium)
        ) {
            // Each checkbox is labelled with its index plus one. With [true, false, true],
            // checking "printer 2" copies the list, sets index 1, and sends [true, true, true]
            // upward; the original list is left as it was.
            itemsIndexed(printerStates) { index, _ ->
                PrinterCheckboxItem(
                    printerNumber = index + 1,
                    isEnabled = printerStates[index],
                    onCheckedChange = { checked ->
                        val newStates = printerStates.toMutableList()
                        newStates[index] = checked
                        onPrinterStatesChange(newStates)
                    }
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = res.paddingXLarge),
            horizontalArrangement = Arrangement.spacedBy(res.paddingMedium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(
                onClick = {
                    onPrinterStatesChange(List(printerStates.size) { true })
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
            ) {
                Text(stringResource(R.string.selectall))
            }

            OutlinedButton(
                onClick = {
                    onPrinterStatesChange(List(printerStates.size) { false })
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
            ) {
                Text(stringResource(R.string.removeall))
            }
        }

        // Action buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = res.paddingXLarge),
            horizontalArrangement = Arrangement.spacedBy(res.paddingMedium),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Text(stringResource(R.string.cancel))
            }

            // onSave is called with no arguments. The current states are not passed here, so
            // storing them depends on whatever the caller's onSave reads.
            Button(
                onClick = onSave,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Text(
                    text = stringResource(R.string.save),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
internal fun PrinterReadOnlyItem(printer: PrinterInfo) {
    val res = responsiveDimens()
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = res.paddingLarge, vertical = res.paddingMedium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Printer icon
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null, so accessibility services skip the icon and read
                // only the name and id texts beside it.
                Icon(
                    imageVector = Icons.Filled.Print,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
            
            Spacer(modifier = Modifier.width(res.paddingLarge))
            
            // weight(1f) lets the text column take the row's remaining width after the fixed 32dp
            // badge and the spacer.
            Column(
                modifier = Modifier.weight(1f)
            ){
                Text(
                    text = printer.name,
                    fontSize = res.textMedium,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = stringResource(R.string.printer_id_format, printer.id),
                    fontSize = res.textSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
internal fun PrinterCheckboxItem(
    printerNumber: Int,
    isEnabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val res = responsiveDimens()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = res.paddingSmall),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The checkbox is controlled: it shows isEnabled and only reports taps. The visible tick
        // changes only when the caller passes a new isEnabled.
        Checkbox(
            checked = isEnabled,
            onCheckedChange = onCheckedChange
        )
        Spacer(modifier = Modifier.width(res.paddingLarge))
        Text(
            text = stringResource(R.string.printer_number_format, printerNumber),
            fontSize = res.textLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f)
        )
    }
}

// Data class for printer information
data class PrinterInfo(
    val id: Int,
    val name: String
)

/**
 * Missing or empty data and a JSON null all fall back to 20 entries, all true. A stored list keeps
 * its own length, so saved JSON with 12 Booleans gives 12 checkboxes.
 */
internal fun loadEditablePrinterStates(preferences: SharedPreferences): List<Boolean> {
    /**
     * The default "" together with isNullOrEmpty below treats an absent key and an empty value the
     * same way.
     */
    val json = preferences.getString("printers", "")
    return if (!json.isNullOrEmpty()) {
        // The TypeToken keeps the generic element type that erasure would otherwise lose, so Gson
        // builds a list of Booleans. Malformed JSON makes Gson throw, and nothing here catches it.
        val savedPrinterStates = Gson().fromJson<ArrayList<Boolean>>(
            json,
            object : TypeToken<ArrayList<Boolean>>() {}.type
        )
        // Gson returns null for the JSON text null, which takes the same 20-true default as an
        // empty preference.
        savedPrinterStates?.toList() ?: List(20) { true }
    } else {
        List(20) { true }
    }
}

/**
 * Renders the full dialog inside AppTheme with no-op callbacks, so the preview also runs the
 * preferences lookup and the loading effect.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewPrinterManagementDialog() {
    AppTheme {
        PrinterManagementDialog(
            onDismiss = {},
            onSave = {}
        )
    }
}
