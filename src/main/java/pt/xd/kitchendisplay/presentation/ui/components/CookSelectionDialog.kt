/*
 * Shows cooks as selectable rows in a dialog and reports one only when the user confirms. The
 * choice is an employee id in remembered state: row taps write it and it colours the chosen row.
 * The same id enables the confirm button, which looks the employee back up in the current cooks
 * list. Cancel and a dismiss request both call onDismiss; confirming calls only onCookSelected,
 * leaving the caller to close the dialog.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.ProductionAreaEmployee

/**
 * Lists the cooks to choose the responsible one from. A tap marks a cook; confirm hands the marked
 * cook to [onCookSelected].
 */
@Composable
fun CookSelectionDialog(
    cooks: List<ProductionAreaEmployee>,
    onCookSelected: (ProductionAreaEmployee) -> Unit,
    onDismiss: () -> Unit
) {
    val dimens = responsiveDimens()
    // Holds the id rather than the employee, so a new cooks list still matches the choice by
    // employeeId; null means nothing is chosen. It starts null each time the dialog enters
    // composition.
    val selectedCookId = remember { mutableStateOf<Int?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        // The card takes 80% of the available height, and the list's weight(1f) fills what the
        // title and buttons leave, so the buttons stay in view however long the list is.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f),
            shape = RoundedCornerShape(dimens.cornerXLarge),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(dimens.paddingXLarge)) {
                Text(
                    text = stringResource(R.string.select_responsible_cook),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = dimens.textXLarge,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(dimens.paddingMedium))

                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(dimens.paddingXSmall)
                ) {
                    // employeeId is the row key, so it must be unique within cooks, because
                    // LazyColumn rejects duplicate keys.
                    items(cooks, key = { it.employeeId }) { cook ->
                        val isSelected = selectedCookId.value == cook.employeeId
                        // Rows read 'id - name'; the chosen row gets the primary container
                        // background, its matching text colour and bold.
                        Text(
                            text = "${cook.employeeId} - ${cook.employeeName}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                    else MaterialTheme.colorScheme.surface,
                                    RoundedCornerShape(dimens.cornerSmall)
                                )
                                .clickable { selectedCookId.value = cook.employeeId }
                                .padding(dimens.paddingMedium),
                            color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                            else MaterialTheme.colorScheme.onSurface,
                            fontSize = dimens.textMedium,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }

                Spacer(modifier = Modifier.height(dimens.paddingMedium))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium)
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) {
                        // The cancel label is upper-cased and kept to one line.
                        Text(text = stringResource(R.string.cancel).uppercase(), maxLines = 1)
                    }
                    // If the chosen id is no longer in cooks, firstOrNull gives null and the tap
                    // does nothing.
                    Button(
                        onClick = {
                            cooks.firstOrNull { it.employeeId == selectedCookId.value }?.let(onCookSelected)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = selectedCookId.value != null
                    ) {
                        // The label composable receives the state holder itself rather than its
                        // current value.
                        CookSelectionDialogButtonLabel(dimens, selectedCookId)
                    }
                }
            }
        }
    }
}
