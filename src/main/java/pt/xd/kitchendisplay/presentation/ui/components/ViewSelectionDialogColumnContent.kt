/*
 * Builds the body of a view-choice dialog: a title, a horizontally scrolling row of view options,
 * and a right-aligned row with cancel and confirm buttons. The options and the confirm button
 * share one caller-owned MutableIntState, selectedViewId. Confirm reads its integer when clicked,
 * passes it to onViewSelected, then calls onDismiss. Cancel calls only onDismiss.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/**
 * Renders the content of the ViewSelectionDialog card.
 */
@Composable
internal fun ColumnScope.ViewSelectionDialogColumnContent(
    dimens: ResponsiveDimens,
    viewOptions: List<ViewOption>,
    selectedViewId: MutableIntState,
    onDismiss: () -> Unit,
    onViewSelected: (Int) -> Unit
) {
    // Stacks the title, carousel, spacer and buttons from top to bottom, across the full width and
    // inside the largest padding size.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dimens.paddingXXLarge)
    ) {
        // Title
        Text(
            text = stringResource(R.string.view_selection_title),
            modifier = Modifier.padding(bottom = dimens.paddingXLarge),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = dimens.textXXLarge,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )

        // Horizontal cards carousel
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(
                horizontal = 0.dp, vertical = dimens.paddingMedium
            ),
            horizontalArrangement = Arrangement.spacedBy(dimens.paddingLarge)
        ) {
            // The value returned by ViewSelectionDialogOptions is invoked on this LazyRow's list
            // scope to add the option items, and it gets the same selectedViewId state that
            // confirm reads below.
            ViewSelectionDialogOptions(viewOptions, selectedViewId).invoke(this)
        }

        Spacer(modifier = Modifier.height(dimens.paddingXXLarge))

        // Action buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel only closes the dialog, so the caller receives no choice.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.padding(end = dimens.paddingMedium)
            ) {
                Text(stringResource(R.string.cancel), fontSize = dimens.textLarge)
            }

            // The lambda is rebuilt only when a callback changes. selectedViewId is not a key
            // because intValue is read inside the lambda at click time, so each click uses the
            // current selection.
            val confirmAction = remember(onViewSelected, onDismiss) {
                {
                    // onViewSelected runs before onDismiss, so the choice is delivered while the
                    // dialog is still open.
                    onViewSelected(selectedViewId.intValue)
                    onDismiss()
                }
            }
            // Uses fixed palette colours rather than the theme's: a blue700 container with white
            // content.
            Button(
                onClick = confirmAction,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Palette.blue700, contentColor = Color.White
                )
            ) {
                Text(stringResource(R.string.view_selection_confirm), fontSize = dimens.textLarge)
            }
        }
    }
}
