package pt.xd.kitchendisplay.presentation.utils

import android.content.Context

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Centralized helper for production area transition logic.
 * Manages workflow transitions based on the current stage.
 * 
 * Logic:
 * - If stage is middle/first in the given steps -> move to next step
 * - Otherwise -> next stage in the current area workflow, then the global workflow
 * - If no next stage is found -> order complete
 */
class ProductionAreaTransitionHelper private constructor(
    private val application: Application
) {
    
    /**
     * The constructor is private, so instances come only from create().
     */
    companion object {
        /**
         * Creates a ProductionAreaTransitionHelper instance using the Application context.
         */
        fun create(context: Context): ProductionAreaTransitionHelper {
            val application = Application.get(context)
            return ProductionAreaTransitionHelper(application)
        }
    }
    
    /**
     * Lazy, so OfflineDataProvider is built on first use, not in create().
     */
    private val dataProvider: OfflineDataProvider by lazy {
        OfflineDataProvider(application)
    }
    
    /**
     * Result of calculating next production step
     */
    sealed class NextStepResult {
        data class MoveToStage(val productionAreaId: Int, val stageId: Int) : NextStepResult()
        object Complete : NextStepResult()
        data class Error(val message: String) : NextStepResult()
    }
    
    /**
     * Calculates the next production step for an order, based on its current stage.
     * 
     * Logic:
     * 1. Step with id 3 is ignored
     * 2. If the current stage has a following step in the list -> move to that step
     * 3. Otherwise -> look for the next stage in the area workflow, then in the global workflow
     * 4. If no next stage is found -> order complete
     * 
     * @param order The current order
     * @param currentSteps The steps for the current area (for finding current stage)
     * @return NextStepResult with either next stage info, complete, or error
     */
    fun calculateNextStep(
        order: MobileKitchenOrder,
        currentSteps: List<ProductionStep>
    ): NextStepResult {
        // Any exception is logged and returned as Error, so callers never see a throw from here.
        return try {
            // Get current stage ID (prefers order data, falls back to ProductionStep logic)
            val currentStageId = getCurrentStageId(order)
            
            // Filter out step 3 (not part of routing workflow)
            val validSteps = currentSteps.filter { it.id != 3 }
            
            if (validSteps.isEmpty()) {
                // No valid steps in current area - check if area advances
                return findNextStageInGlobalWorkflowOrComplete(currentStageId, order.kdProductionAreaId)
            }
            
            // Steps are matched by id. If an id appears twice, the first match is used.
            val currentIndex = validSteps.indexOfFirst { it.id == currentStageId }
            
            if (currentIndex < 0) {
                // Current stage not found in current area - try to find next stage in global workflow
                return findNextStageInGlobalWorkflowOrComplete(currentStageId, order.kdProductionAreaId)
            }
            
            // Example: valid steps [1, 2, 4] with current stage 2 gives index 1, so the next stage
            // is 4. With current stage 4 the stage is last, so the area and global workflows are
            // checked instead.
            if (currentIndex < validSteps.size - 1) {
                // There's a next stage in current area
                val nextStep = validSteps[currentIndex + 1]
                // getProductionAreaAndStageIds returns null only when it throws, so the order's
                // area and the provider lookup are used only then. A resolved area of 0 is kept as
                // it is.
                val resolvedAreaId = getProductionAreaAndStageIds(nextStep)?.first
                    ?: order.kdProductionAreaId.takeIf { it != 0 }
                    ?: dataProvider.getAreaIdForStage(nextStep.id)
                    ?: 0
                return NextStepResult.MoveToStage(resolvedAreaId, nextStep.id)
            }
            
            // Current stage is last in current area workflow
            // Check if there's a next area by finding the next stage in global workflow
            findNextStageInGlobalWorkflowOrComplete(currentStageId, order.kdProductionAreaId)
        } catch (e: Exception) {
            // The class name stands in when the exception has no message.
            AppLogger.logError(R.string.log_error_calculating_next_step, e.message ?: e::class.java.simpleName, e)
            NextStepResult.Error(e.message ?: "Unknown error")
        }
    }
    
    /**
     * Finds the next stage in the area workflow or in another area's workflow,
     * or determines if order should complete.
     */
    private fun findNextStageInGlobalWorkflowOrComplete(
        currentStageId: Int,
        currentAreaId: Int
    ): NextStepResult {
        // Get current area ID from order or current stage
        val resolvedCurrentAreaId = currentAreaId.takeIf { it > 0 }
            ?: dataProvider.getAreaIdForStage(currentStageId)

        // An area is used only when the order's id is positive or the provider maps the stage to
        // one. With no area, only the global workflow is checked.
        if (resolvedCurrentAreaId != null) {
            val nextStageInCurrentArea = findNextStageInAreaWorkflow(resolvedCurrentAreaId, currentStageId)
            if (nextStageInCurrentArea != null) {
                // The area's own workflow is tried before the completion flag and the global
                // workflow. An area that completes the order item therefore ends the order before
                // any global lookup.
                return NextStepResult.MoveToStage(resolvedCurrentAreaId, nextStageInCurrentArea)
            }

            // If the area completes the order item, complete order
            if (dataProvider.doesAreaCompleteOrderItem(resolvedCurrentAreaId)) {
                return NextStepResult.Complete
            }
        }

        // Try to find the next stage (ProductionAreaStage) after current stage globally
        val nextStageIds = dataProvider.findNextStageInGlobalWorkflow(currentStageId)
        if (nextStageIds != null) {
            val (nextAreaId, nextStageId) = nextStageIds
            // Found next stage and area - move to it
            return NextStepResult.MoveToStage(nextAreaId, nextStageId)
        }

        // No next stage found globally - order complete
        return NextStepResult.Complete
    }

    private fun findNextStageInAreaWorkflow(areaId: Int, currentStageId: Int): Int? {
        val stages = dataProvider.getProductionAreaStages(areaId)
        val currentIndex = stages.indexOfFirst { it.id == currentStageId }
        // Returns null if the stage is not in this area or is its last stage.
        if (currentIndex < 0 || currentIndex >= stages.size - 1) {
            return null
        }
        return stages[currentIndex + 1].id
    }
    
    /**
     * Checks if the current stage has a next production area.
     * Uses global workflow to find next stage.
     * 
     * @param currentStageId The current stage ID
     * @return true if there is a next stage in the global workflow
     */
    fun hasNextProductionArea(currentStageId: Int): Boolean {
        // Only the global workflow is consulted here; the area's own stage list is not.
        return dataProvider.findNextStageInGlobalWorkflow(currentStageId) != null
    }
    
    /**
     * Gets the production area ID and stage ID for a production step.
     * 
     * Priority:
     * 1. If the step corresponds to a stage, use that stage's area ID
     * 2. Otherwise use application.currentAreaId if an area is selected, else 0
     * 
     * @param step The production step
     * @return Pair of (productionAreaId, stageId) or null if error
     */
    fun getProductionAreaAndStageIds(step: ProductionStep): Pair<Int, Int>? {
        return try {
            // Check if this is a stage transition by looking for a stage with matching ID
            val effectiveStage = application.getProductionAreaStages().find { it.id == step.id }
            
            // Step ids are compared directly with stage ids, so a step whose id matches a stage
            // takes that stage's area.
            if (effectiveStage != null) {
                // This is a stage transition - derive areaId from the matching stage
                Pair(effectiveStage.productionAreaId, effectiveStage.id)
            } else {
                // No stage match found - use the selected area, if any
                val areaId = if (application.hasProductionAreaSelected()) {
                    application.getCurrentAreaId()
                } else {
                    0
                }
                Pair(areaId, step.id)
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.log_failed_get_production_area_stage_ids,
                "Step ${step.id}: ${e.message ?: e::class.java.simpleName}", e)
            null
        }
    }
    
    fun resolveProductionAreaAndStageIds(step: ProductionStep): Pair<Int, Int> {
        // The fallback runs only if the lookup above threw. It makes the same selected-area
        // choice, and if that throws too it uses area 0. The result is never null.
        return getProductionAreaAndStageIds(step) ?: try {
            val resolvedAreaId = if (application.hasProductionAreaSelected()) {
                application.getCurrentAreaId()
            } else 0
            Pair(resolvedAreaId, step.id)
        } catch (e: Exception) {
            Pair(0, step.id)
        }
    }

    private fun getCurrentStageId(order: MobileKitchenOrder): Int {
        // A non-zero stage on the order always takes priority.
        if (order.kdProductionStageId != 0) {
            return order.kdProductionStageId
        }

        return try {
            // If resolving the initial stage throws, the stage comes from
            // getProductionStep(order). If that is null, the stage is 0.
            application.resolveCanonicalInitialStageId()
        } catch (_: Exception) {
            getProductionStep(order) ?: 0
        }
    }
}
