package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Builds a callback that sets the shared dialog-visibility state to true each time it runs.
 */
internal fun RuleEditorOpenProductTypePicker(showProductTypePickerDialog: MutableState<Boolean>): () -> Unit = {
    showProductTypePickerDialog.value = true
}
