/*
 * Carries the same three fields and defaults as StepArticlesColumnConfig, with customSteps
 * nullable and null by default.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.kitchendisplay.entities.ProductionStep

data class StepColumnDisplayConfig(
    val showCompletedColumn: Boolean = false,
    val customSteps: List<ProductionStep>? = null,
    val canonicalInitialStageId: Int = 0
)
