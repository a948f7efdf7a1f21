/*
 * Lists the two text matching modes a modifier style condition can select.
 */
package pt.xd.kitchendisplay.presentation.modifierstyle

enum class MatchType {
  EXACT,
  CONTAINS
}
