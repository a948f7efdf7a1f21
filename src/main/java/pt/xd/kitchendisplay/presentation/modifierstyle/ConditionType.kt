/*
 * Lists the two kinds of condition a modifier style condition can carry.
 */
package pt.xd.kitchendisplay.presentation.modifierstyle

enum class ConditionType {
  KEYWORD,
  PRODUCT_TYPE
}
