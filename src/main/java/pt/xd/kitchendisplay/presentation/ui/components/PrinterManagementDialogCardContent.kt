/*
 * Picks what the printer-management dialog card shows from shared MutableState holders and draws
 * it when invoked inside the card's column. Three bodies are possible: a centred loading text, a
 * read-only printer list, or an editable list of on/off states. Loading is checked first, so it
 * hides both lists even when read-only mode is set. In the editable case, the change callback
 * writes into editablePrinterStates. The save callback is built from prefs, onSave, onDismiss and
 * that same state holder, so saving works on the values that were last edited.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/**
 * The constructor takes MutableState holders rather than plain values, so each .value read inside
 * invoke subscribes the composition and redraws the card when the caller updates them.
 */
internal class PrinterManagementDialogCardContent(
    private val dimens: ResponsiveDimens,
    private val onDismiss: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val useReadOnlyMode: MutableState<Boolean>,
    private val productionAreaName: MutableState<String?>,
    private val readOnlyPrinters: MutableState<List<PrinterInfo>>,
    private val editablePrinterStates: MutableState<List<Boolean>>,
    private val prefs: SharedPreferences,
    private val onSave: () -> Unit
) {
    @Composable
    public operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(dimens.paddingXLarge),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The order matters: isLoading comes before useReadOnlyMode, which comes before the
            // editable fallback.
            if (isLoading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.loading),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else if (useReadOnlyMode.value) {
                ReadOnlyPrintersContent(
                    productionAreaName = productionAreaName.value,
                    printers = readOnlyPrinters.value,
                    onDismiss = onDismiss
                )
            } else {
                EditablePrintersContent(
                    productionAreaName = productionAreaName.value,
                    printerStates = editablePrinterStates.value,
                    onPrinterStatesChange = remember { SetEditablePrinterStates(editablePrinterStates) },
                    onSave = SavePrinterStates(prefs, onSave, onDismiss, editablePrinterStates),
                    onDismiss = onDismiss
                )
            }
        }
    }
}
