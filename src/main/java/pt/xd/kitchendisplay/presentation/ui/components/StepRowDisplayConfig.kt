/*
 * Groups the step row display options: whether the completed row shows, optional custom steps,
 * header placement and the initial stage id.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.kitchendisplay.entities.ProductionStep

data class StepRowDisplayConfig(
    val showCompletedRow: Boolean = false,
    val customSteps: List<ProductionStep>? = null,
    val headerLayout: StepHeaderLayout = StepHeaderLayout.Top,
    val canonicalInitialStageId: Int = 0
)
