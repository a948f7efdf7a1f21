/*
 * Two places for a step header: above the content or to its left.
 */
package pt.xd.kitchendisplay.presentation.ui.components

enum class StepHeaderLayout {
    Top,
    Left
}
