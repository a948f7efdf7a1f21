/*
 * Holds column options: a completed-column toggle, optional custom production steps, and an
 * initial stage id defaulting to zero.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.kitchendisplay.entities.ProductionStep

data class StepArticlesColumnConfig(
    val showCompletedColumn: Boolean = false,
    val customSteps: List<ProductionStep>? = null,
    val canonicalInitialStageId: Int = 0
)
