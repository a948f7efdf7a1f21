/*
 * Turns the rule editor's live state holders into a saved ModifierStyleRule when pressed. Each
 * keyword item becomes a KEYWORD condition carrying the same id, text and match type. The incoming
 * rule is copied with its name, colour, bold, italic, size multiplier, conditions and product
 * types replaced, so fields not listed keep their values from rule. The result goes to onSave.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.modifierstyle.ConditionType
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleCondition
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens
import pt.xd.kitchendisplay.presentation.utils.toHexString

/**
 * State holders are passed rather than plain values, so the click handler reads whatever the
 * editor holds at the moment of the tap.
 */
@Composable
internal fun RuleEditorSaveButton(
    dimens            : ResponsiveDimens,
    onSave            : (ModifierStyleRule) -> Unit,
    rule              : ModifierStyleRule,
    selectedColor     : MutableState<Color>,
    keywords          : MutableState<List<KeywordItem>>,
    name              : MutableState<String>,
    isBold            : MutableState<Boolean>,
    isItalic          : MutableState<Boolean>,
    fontSizeMultiplier: MutableFloatState,
    productTypeIds    : MutableState<List<Int>>,
) {
    // Example: name "  Spicy " with no keywords and product type 3 saves as name "Spicy" with
    // productTypeIds [3]. A name of only spaces with no keywords and no product types leaves the
    // button disabled. A blank name plus one keyword is enabled and saves an empty name after
    // trimming.
    Button(
        onClick = {
            val colorHex   = selectedColor.value.toHexString()
            val conditions = keywords.value.map { kw ->
                ModifierStyleCondition(
                    id          = kw.id,
                    type        = ConditionType.KEYWORD,
                    text        = kw.text,
                    matchType   = kw.matchType,
                )
            }
            onSave(
                rule.copy(
                    name               = name.value.trim(),
                    colorHex           = colorHex,
                    isBold             = isBold.value,
                    isItalic           = isItalic.value,
                    fontSizeMultiplier = fontSizeMultiplier.floatValue,
                    conditions         = conditions,
                    productTypeIds     = productTypeIds.value,
                )
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(dimens.paddingMedium),
        // A rule can be saved once it has a name, a keyword or a product type
        enabled  = name.value.isNotBlank() ||
                   keywords.value.isNotEmpty() ||
                   productTypeIds.value.isNotEmpty(),
    ) {
        // The label uses the large text size from the responsive dimensions in bold.
        Text(
            text       = stringResource(R.string.save),
            fontSize   = dimens.textLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}
