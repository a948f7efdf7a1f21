/*
 * Compares search text with a query, ignoring accents, case and outer whitespace; matchesPrefix
 * expects a query that has already been through normalize.
 */
package pt.xd.kitchendisplay.presentation.utils

import java.text.Normalizer

object SearchTextMatcher {
    private val diacriticsRegex = Regex("\\p{InCombiningDiacriticalMarks}+")
    private val wordSeparatorRegex = Regex("\\s+")

    fun normalize(text: String?): String {
        if (text.isNullOrBlank()) return ""

        // NFD splits accented letters into a base letter plus combining marks, and the regex
        // removes those marks, so "Açúcar" becomes "acucar".
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
            .replace(diacriticsRegex, "")
            .lowercase()
    }

    fun matchesPrefix(text: String?, normalizedQuery: String): Boolean {
        if (normalizedQuery.isEmpty()) return true

        val normalizedText = normalize(text)
        if (normalizedText.startsWith(normalizedQuery)) return true

        return normalizedText
            .split(wordSeparatorRegex)
            .any { word -> word.startsWith(normalizedQuery) }
    }
}
