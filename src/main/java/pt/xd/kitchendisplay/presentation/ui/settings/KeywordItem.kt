/*
 * Immutable keyword entry pairing its id and text with a match type.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.modifierstyle.MatchType

internal data class KeywordItem(val id: String, val text: String, val matchType: MatchType)
