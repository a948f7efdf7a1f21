/*
 * Emits the product type filter section as one lazy list item, laid out as spacing, a section
 * header, a muted description in small text, then a full-width outlined button. The button's click
 * handler wraps the shared dialog flag, and its content is drawn by RuleEditorProductTypesLabel.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/**
 * Product type filter section: header, description and a button that opens the product type picker.
 */
internal class RuleEditorScreenFilterItem(
    private val dimens: ResponsiveDimens,
    private val showProductTypePickerDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        // Medium padding above and small padding below the header place it farther from the
        // content before it than from its own description.
        Spacer(Modifier.height(dimens.paddingMedium))
        SectionHeader(stringResource(R.string.product_type_ids_filter))
        Spacer(Modifier.height(dimens.paddingSmall))
        Text(
            text = stringResource(R.string.product_type_ids_filter_desc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = dimens.textSmall
        )
        Spacer(Modifier.height(dimens.paddingSmall))

        OutlinedButton(
            onClick = remember { RuleEditorOpenProductTypePicker(showProductTypePickerDialog) },
            modifier = Modifier.fillMaxWidth()
        ) {
            RuleEditorProductTypesLabel(dimens)
        }
    }
}
