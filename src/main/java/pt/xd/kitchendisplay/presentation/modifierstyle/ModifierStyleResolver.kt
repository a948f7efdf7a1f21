/*
 * Picks the styling rule for a modifier line by matching its text and the article's product type
 * against an ordered rule list, and parses hex color strings. Both the text and the keywords are
 * trimmed, stripped of accents and lowercased, so matching ignores case and diacritics. Keyword
 * conditions are ORed together, and the result is ANDed with the product type filter.
 */
package pt.xd.kitchendisplay.presentation.modifierstyle

import java.text.Normalizer
import java.util.Locale

object ModifierStyleResolver {
    
    fun resolveStyle(
        modifierText: String?,
        articleProductTypeId: Int? = null,
        rules: List<ModifierStyleRule>
    ): ModifierStyleRule? {
        if (rules.isEmpty()) return null
        
        val normalizedText = normalizeText(modifierText)
        
        // Order decides priority: the first enabled rule that matches is returned, and later rules
        // are never checked.
        for (rule in rules) {
            if (!rule.isEnabled) continue
            if (matchesRule(normalizedText, articleProductTypeId, rule)) {
                return rule
            }
        }
        
        return null
    }
    
    private fun matchesRule(
        normalizedText: String?,
        articleProductTypeId: Int?,
        rule: ModifierStyleRule
    ): Boolean {
        // Only KEYWORD conditions take part; conditions of other types are ignored here.
        val keywordConditions = rule.conditions.filter { it.type == ConditionType.KEYWORD }
        val hasKeywordConditions = keywordConditions.isNotEmpty()
        val hasProductTypeFilter = rule.productTypeIds.isNotEmpty()

        // A rule with neither keywords nor product types matches nothing, so it cannot act as a
        // catch-all.
        if (!hasKeywordConditions && !hasProductTypeFilter) {
            return false
        }

        val keywordMatch = if (hasKeywordConditions) {
            // Blank or missing modifier text fails every keyword condition, though a rule with
            // only a product type filter can still match it.
            if (normalizedText.isNullOrBlank()) {
                false
            } else {
                keywordConditions.any { condition ->
                    matchesKeyword(normalizedText, condition)
                }
            }
        } else {
            true
        }

        val productTypeMatch = if (hasProductTypeFilter) {
            // A null product type id never passes a product type filter.
            articleProductTypeId != null
            && rule.productTypeIds.contains(articleProductTypeId)
        } else {
            true
        }

        return keywordMatch && productTypeMatch
    }
    
    private fun matchesKeyword(normalizedText: String, condition: ModifierStyleCondition): Boolean {
        val normalizedKeyword = normalizeText(condition.text)
        // A keyword that is blank after normalizing never matches.
        if (normalizedKeyword.isNullOrBlank()) {
            return false
        }
        return when (condition.matchType) {
            MatchType.EXACT -> normalizedText == normalizedKeyword
            MatchType.CONTAINS -> normalizedText.contains(normalizedKeyword)
        }
    }
    
    /**
     * For example, "  Pão Grande " becomes "pao grande", and blank input gives null.
     */
    private fun normalizeText(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        
        // Remove accents and convert to lowercase
        val normalized = Normalizer.normalize(trimmed, Normalizer.Form.NFD)
        return normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(Locale.ROOT)
    }
    
    /**
     * Accepts six or eight hex digits with an optional leading #. Six digits get FF prepended, so
     * "#FF0000" yields 0xFFFF0000 (4294901760). Any other length, or a non-hex character, gives
     * null.
     */
    fun parseColorHex(colorHex: String): Long? {
        return try {
            val hex = colorHex.removePrefix("#")
            when (hex.length) {
                6 -> ("FF" + hex).toLong(16) // Add alpha
                8 -> hex.toLong(16) // Already has alpha
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
    
    fun isValidColorHex(colorHex: String): Boolean {
        return parseColorHex(colorHex) != null
    }
}
