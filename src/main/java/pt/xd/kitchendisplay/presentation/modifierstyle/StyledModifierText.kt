package pt.xd.kitchendisplay.presentation.modifierstyle

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Composable que renderiza um texto de modificador aplicando os estilos configurados.
 *
 * - Se houver regra compatível: aplica cor, negrito, itálico e multiplicador de tamanho.
 * - Se não houver regra: renderiza com os padrões fornecidos.
 * - A aplicação de estilos pode ser ligada/desligada via toggle global reativo.
 */
@Composable
fun StyledModifierText(
    text: String,
    modifier: Modifier = Modifier,
    // The text the rules are matched on (the item's name), when [text] is a formatted line.
    styleText: String = text,
    articleProductTypeId: Int? = null,
    defaultColor: Color = Color.Unspecified,
    defaultFontWeight: FontWeight? = null,
    defaultFontStyle: FontStyle? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textDecoration: TextDecoration? = null,
    style: TextStyle = LocalTextStyle.current
) {
    // collectAsState makes every caller recompose when the rules or the toggle change.
    val rules = ModifierStylePreferencesManager.rulesFlow.collectAsState().value
    val enabled = ModifierStylePreferencesManager.enabledFlow.collectAsState().value

    // rules and enabled are keys, so flipping the toggle or editing rules re-resolves; when
    // disabled or empty the resolver is never called.
    val resolvedRule = remember(styleText, articleProductTypeId, rules, enabled) {
        if (!enabled || rules.isEmpty()) null
        else ModifierStyleResolver.resolveStyle(styleText, articleProductTypeId, rules)
    }

    val resolvedColor = remember(resolvedRule, defaultColor) {
        // A missing rule and a colorHex that parseColorHex cannot read both fall back to
        // defaultColor.
        val hex = resolvedRule?.let { ModifierStyleResolver.parseColorHex(it.colorHex) }
        if (hex != null) androidx.compose.ui.graphics.Color(hex) else defaultColor
    }
    val resolvedFontWeight = remember(resolvedRule, defaultFontWeight) {
        if (resolvedRule?.isBold == true) FontWeight.Bold else defaultFontWeight
    }
    val resolvedFontStyle = remember(resolvedRule, defaultFontStyle) {
        if (resolvedRule?.isItalic == true) FontStyle.Italic else defaultFontStyle
    }
    val resolvedFontSize = remember(resolvedRule, fontSize) {
        val multiplier = resolvedRule?.fontSizeMultiplier ?: 1f
        // Multiplying by the rule's factor only when the base size is set: an unspecified size is
        // passed through unchanged, so the multiplier is dropped and the size comes from style.
        // Example: 20.sp with 1.5 gives 30.sp.
        if (multiplier == 1f || fontSize == TextUnit.Unspecified) fontSize
        else fontSize * multiplier
    }

    Text(
        text = text,
        modifier = modifier,
        color = resolvedColor,
        fontSize = resolvedFontSize,
        fontStyle = resolvedFontStyle,
        fontWeight = resolvedFontWeight,
        textDecoration = textDecoration,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
        style = style
    )
}

/**
 * Resolve sincronamente o estilo de um texto de modificador dentro
 * de uma composição.
 *
 * Retorna `null` quando não há regra compatível ou quando a feature está desligada.
 */
@Composable
fun rememberModifierStyle(
    text: String,
    articleProductTypeId: Int? = null
): ModifierStyleRule? {
    val rules = ModifierStylePreferencesManager.rulesFlow.collectAsState().value
    val enabled = ModifierStylePreferencesManager.enabledFlow.collectAsState().value
    return remember(text, articleProductTypeId, rules, enabled) {
        if (!enabled || rules.isEmpty()) null
        else ModifierStyleResolver.resolveStyle(text, articleProductTypeId, rules)
    }
}

/**
 * Hook completo: retorna cor/negrito/itálico resolvidos + multiplicador de tamanho, com
 * fallback para os defaults passados pelo caller.
 */
@Composable
fun rememberResolvedModifierStyle(
    text: String,
    articleProductTypeId: Int? = null,
    defaultColor: Color = Color.Unspecified,
    defaultFontWeight: FontWeight? = null,
    defaultFontStyle: FontStyle? = null
): ResolvedModifierStyle {
    // Going through rememberModifierStyle keeps the same toggle and empty-rules gating as
    // StyledModifierText.
    val rule = rememberModifierStyle(text, articleProductTypeId)
    return remember(rule, defaultColor, defaultFontWeight, defaultFontStyle) {
        // An Unspecified default becomes a null color, so callers can tell "no color given" apart
        // from a real one.
        if (rule == null) {
            ResolvedModifierStyle(
                color = defaultColor.takeIf { it != Color.Unspecified },
                fontWeight = defaultFontWeight,
                fontStyle = defaultFontStyle,
                fontSizeMultiplier = 1f
            )
        } else {
            val resolvedHex = ModifierStyleResolver.parseColorHex(rule.colorHex)
            // A rule whose hex does not parse keeps the default color instead of dropping it.
            val resolvedColor = resolvedHex
                ?.let { androidx.compose.ui.graphics.Color(it) }
                ?: defaultColor.takeIf { it != Color.Unspecified }
            val resolvedWeight = if (rule.isBold) FontWeight.Bold else defaultFontWeight
            val resolvedStyle = if (rule.isItalic) FontStyle.Italic else defaultFontStyle
            // The multiplier is returned as is, not applied; the caller scales its own size.
            // Without a rule it is 1f.
            ResolvedModifierStyle(
                color = resolvedColor,
                fontWeight = resolvedWeight,
                fontStyle = resolvedStyle,
                fontSizeMultiplier = rule.fontSizeMultiplier
            )
        }
    }
}
