/*
 * Fills the rule editor's lazy list from mutable states owned by the caller. Calling the object on
 * a LazyListScope adds items in a fixed order: the name, colour, text style, font size and
 * add-keyword sections, then an optional keyword list, the product-type filter, an optional chip
 * row and a bottom spacer. The class implements the LazyListScope function type, so an instance
 * can be passed where a list-content lambda is expected.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/**
 * Builds the [LazyColumn] items of the rule editor screen.
 */
internal class RuleEditorListContent(
    private val dimens: ResponsiveDimens,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val selectedColor: androidx.compose.runtime.MutableState<Color>,
    private val isBold: androidx.compose.runtime.MutableState<Boolean>,
    private val isItalic: androidx.compose.runtime.MutableState<Boolean>,
    private val fontSizeMultiplier: androidx.compose.runtime.MutableFloatState,
    private val showAddKeywordDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val keywords: androidx.compose.runtime.MutableState<List<KeywordItem>>,
    private val editingKeyword: androidx.compose.runtime.MutableState<KeywordItem?>,
    private val showProductTypePickerDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val productTypeIds: androidx.compose.runtime.MutableState<List<Int>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { RuleEditorSpacer(dimens) }
        lazyColumn.item { RuleNameItem(dimens, name) }
        lazyColumn.item { ColorSection(dimens, selectedColor) }
        lazyColumn.item { TextStyleItem(dimens, isBold, isItalic) }
        lazyColumn.item { FontSizeItem(dimens, fontSizeMultiplier) }
        lazyColumn.item { with(AddKeywordButtonItem(showAddKeywordDialog, dimens)) { Content() } }
        if (keywords.value.isNotEmpty()) {
            lazyColumn.item { SectionHeader(stringResource(R.string.keywords_list)) }
            // Rows get this snapshot plus the keywords state, so each row indexes into the exact
            // list its items were built from.
            val listSnapshot = keywords.value
            // Keys are positions, not keywords: after deleting the first of three keywords, key 0
            // belongs to the former second keyword.
            lazyColumn.itemsIndexed(
                listSnapshot,
                key = { index, _ -> index }
            ) { index, keyword ->
                with(KeywordItemContent(listSnapshot, editingKeyword, keywords)) { Content(index) }
            }
        }
        lazyColumn.item { RuleEditorSpacer(dimens) }
        lazyColumn.item {
            // Built from the dimensions and picker flag, then invoked with the current item scope.
            RuleEditorScreenFilterItem(dimens, showProductTypePickerDialog)(this)
        }
        // The chip row is added only when at least one product type is selected.
        if (productTypeIds.value.isNotEmpty()) {
            lazyColumn.item { RuleEditorScreenChipRow(dimens, productTypeIds)(this) }
        }
        lazyColumn.item { RuleEditorScreenBottomSpacer(dimens)(this) }
    }
}
