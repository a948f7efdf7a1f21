package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

// Row of action buttons at the bottom of the order dialog: back, optional step back
// and forward, select all and confirm.
@Composable
private fun OrderDialogButtons(
    onBackClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onConfirmClick: () -> Unit,
    confirmConfig: ConfirmButtonConfig,
    modifier: Modifier = Modifier,
    hasSelectedItems: Boolean = false,
    isRestoreMode: Boolean = false,
    onStepBackClick: (() -> Unit)? = null,
    onStepForwardClick: (() -> Unit)? = null,
    focusedButtonIndex: Int = -1  // -1 = no focus, 0 = first button, etc.
) {
    val dimens = responsiveDimens()

    // Every button has weight 1f, so the visible buttons always split the bar's width equally,
    // whatever their number.
    Row(
        modifier = modifier
            .height(dimens.size(72.dp))
            .clip(RoundedCornerShape(dimens.cornerMedium))
            .background(Color(0xFF1976D2)),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Counts only the buttons actually shown, so focusedButtonIndex is a position among
        // visible buttons. Each post-increment compares first and then advances. Confirm takes the
        // final count without advancing because it is always last. For example, with no step
        // buttons and not in restore mode, back is 0, select all is 1 and confirm is 2. With both
        // step buttons in restore mode, confirm is 3.
        var buttonIndex = 0
        
        // Back button
        DialogActionButton(
            modifier = Modifier.weight(1f),
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
            label = stringResource(R.string.back),
            onClick = onBackClick,
            isFocused = focusedButtonIndex == buttonIndex++
        )

        // Step back button (if available)
        if (onStepBackClick != null) {
            // Advances the index only when this button is rendered, so every later button shifts
            // by one when it is absent.
            DialogActionButton(
                modifier = Modifier.weight(1f),
                icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.content_description_previous_step),
                label = stringResource(R.string.previous_step),
                onClick = onStepBackClick,
                isFocused = focusedButtonIndex == buttonIndex++
            )
        }

        // Step forward button (if available)
        if (onStepForwardClick != null) {
            DialogActionButton(
                modifier = Modifier.weight(1f),
                icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = stringResource(R.string.content_description_next_step),
                label = stringResource(R.string.next_step),
                onClick = onStepForwardClick,
                isFocused = focusedButtonIndex == buttonIndex++
            )
        }

        // Select All button (only in non-restore mode)
        if (!isRestoreMode) {
            // Skipped in restore mode, which lowers confirm's index by one.
            DialogActionButton(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.CheckCircle,
                contentDescription = stringResource(R.string.content_description_select_all),
                label = stringResource(R.string.selectall),
                onClick = onSelectAllClick,
                isFocused = focusedButtonIndex == buttonIndex++
            )
        }

        // Confirm button, enabled only when items are selected
        DialogActionButton(
            modifier = Modifier.weight(1f),
            icon = confirmConfig.icon,
            contentDescription = confirmConfig.contentDescription,
            label = confirmConfig.label,
            onClick = onConfirmClick,
            enabled = hasSelectedItems,
            isFocused = focusedButtonIndex == buttonIndex
        )
    }
}
