/*
 * Shows the rule name field inside a settings list item: a header, a small gap, then a single-line
 * text field bound both ways to nameState.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

@Composable
internal fun LazyItemScope.RuleNameItem(dimens: ResponsiveDimens, nameState: MutableState<String>) {
    SectionHeader(stringResource(R.string.rule_name))
    Spacer(Modifier.height(dimens.paddingSmall))
    // Each keystroke writes the new text into nameState and the field displays nameState.value, so
    // the caller's state holds the only copy of the text; the placeholder reuses the header
    // string.
    OutlinedTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.rule_name)) },
        singleLine = true
    )
}
