package pt.xd.kitchendisplay.entities

import pt.xd.xdmapi.entities.MobileKitchenOrder
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.theme.StepViewColors
import pt.xd.kitchendisplay.presentation.utils.readableContentColor
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.ProductionAreaStage

/**
 * Extensão para MobileKitchenOrder fornecer propriedade productionStep
 */
var MobileKitchenOrder.productionStep: Int?
    get() {
        // Se o status é 1, é sempre passo 3
        return if (status == 1) {
            // Status 1 overrides both the stored stage and the manager.
            3
        } else {
            // Se tem kdProductionStageId definido, usar esse valor
            if (kdProductionStageId != 0) {
                kdProductionStageId
            } else {
                // Caso contrário, consultar ProductionStepManager
                ProductionStepManager.getStepForOrder(this)
            }
        }
    }
    set(value) {
        // Setter que atualiza o gestor
        if (value != null) {
            // Null is ignored. The stored value is read back only when status is not 1 and
            // kdProductionStageId is 0.
            ProductionStepManager.setStepForOrder(this, value)
        }
    }

/** Accessor forms of [productionStep], as the callers use them. */
@JvmName("productionStepOf")
fun MobileKitchenOrder.getProductionStep(): Int? = productionStep

@JvmName("productionStepOfOrder")
fun getProductionStep(order: MobileKitchenOrder): Int? = order.productionStep

@JvmName("updateProductionStep")
fun MobileKitchenOrder.setProductionStep(value: Int?) {
    productionStep = value
}

@JvmName("updateProductionStepOf")
fun setProductionStep(order: MobileKitchenOrder, value: Int?) {
    order.productionStep = value
}

/**
 * Represents a step in order production.
 * 
 * Production flow: pending (0) → pre_preparation (1) → in_preparation (2) → Preparada (3)
 */
data class ProductionStep(
    val id: Int,
    val nameResId: Int = 0, // String resource ID for localization (0 for dynamic names)
    val name: String? = null, // Dynamic name (for database stages)
    val color: Color,
    val textColor: Color = Color.White,
    val order: Int
) {
    /**
     * Get display name without Composable (for non-composable contexts)
     */
    fun getDisplayName(context: Context): String {
        // A dynamic name wins over the resource id. "Step <id>" is shown only when both are
        // absent.
        return name ?: if (nameResId != 0) {
            context.getString(nameResId)
        } else {
            "Step $id"
        }
    }

    /** Readable text color when chip/card uses [color] (hex from API may be light or dark). */
    fun readableTextColor(): Color = color.readableContentColor(textColor)
    
    /**
     * The default ids 0..3 are contiguous, which the coerceIn lookups in getStepForOrder rely on.
     */
    companion object {
        // Step IDs
        const val PENDING = 0
        const val PRE_PREPARATION = 1
        const val IN_PREPARATION = 2
        const val COMPLETED = 3

        // Special client-mode step IDs (simplified Pendente/Pronto display)
        const val CLIENT_MODE_PENDING = 9001
        // These ids lie outside 0..3, so isClientModeStep never matches a default step.
        const val CLIENT_MODE_READY = 9002

        /**
         * Canonical initial stage for active mobile orders is derived from non-prepared workflows
         * (`1^2^3` is treated as `1^2`). The unique stage that follows no other stage is the entry stage.
         * Several entry candidates are ambiguous; if there is none, all stages are ambiguous candidates.
         */
        fun resolveCanonicalInitialStage(areaWorkflows: Collection<List<Int>>): CanonicalInitialStageResolution {
            // COMPLETED is dropped from every workflow before anything else, so [1,2,3] and [1,2]
            // give the same result. A workflow holding only COMPLETED becomes empty and is
            // discarded. If every workflow ends up empty, the result is Unavailable.
            val candidateWorkflows = areaWorkflows
                .map { workflow -> workflow.filterNot { it == COMPLETED } }
                .filter { it.isNotEmpty() }
            if (candidateWorkflows.isEmpty()) {
                return CanonicalInitialStageResolution.Unavailable
            }

            // Linked sets keep first-seen order, so the ambiguous candidate sets keep the order in
            // which the stages appear in the workflows.
            val allStageIds = linkedSetOf<Int>()
            val reachableInNonPreparedPath = linkedSetOf<Int>()
            candidateWorkflows.forEach { workflow ->
                allStageIds.addAll(workflow)
                // Every stage after a workflow's first element is marked as following another
                // stage. A single-stage workflow marks nothing, so its stage stays an entry
                // candidate.
                for (index in 0 until workflow.lastIndex) {
                    reachableInNonPreparedPath.add(workflow[index + 1])
                }
            }

            // For example, [1,2,3] and [2,3] become [1,2] and [2]. That gives stages {1,2} and
            // reachable {2}, so the only candidate is 1 and the result is Resolved(1).
            val automaticEntryCandidates = allStageIds
                .filterNot { it in reachableInNonPreparedPath }
                .toSet()
            return when {
                automaticEntryCandidates.size == 1 ->
                    CanonicalInitialStageResolution.Resolved(automaticEntryCandidates.first())
                // A cycle such as [1,2] and [2,1] leaves no stage unreached. In that case every
                // stage becomes an ambiguous candidate.
                automaticEntryCandidates.isEmpty() ->
                    CanonicalInitialStageResolution.Ambiguous(allStageIds.toSet())
                else -> CanonicalInitialStageResolution.Ambiguous(automaticEntryCandidates)
            }
        }

        /**
         * Int wrapper: returns 0 when the entry is unavailable or ambiguous.
         */
        fun resolveCanonicalInitialStageId(areaWorkflows: Collection<List<Int>>): Int {
            // The fallback 0 is also the PENDING id. resolveCanonicalCurrentStageId treats 0 as
            // "no stage", so an unresolved entry falls through there as missing.
            return when (val resolution = resolveCanonicalInitialStage(areaWorkflows)) {
                is CanonicalInitialStageResolution.Resolved -> resolution.stageId
                else -> 0
            }
        }

        /**
         * Resolves the active canonical stage from the persisted aggregate when available.
         * Falls back to the workflow-derived initial stage when the order has no stage id.
         */
        fun resolveCanonicalCurrentStageId(order: MobileKitchenOrder, canonicalInitialStageId: Int = 0): Int {
            // A stored 0 means no stage id. A real stage with id 0 is therefore indistinguishable
            // from an absent one and is replaced by the initial stage.
            return if (order.kdProductionStageId != 0) {
                order.kdProductionStageId
            } else {
                canonicalInitialStageId
            }
        }

        /**
         * Same as [resolveCanonicalCurrentStageId].
         */
        fun resolveActiveStepId(order: MobileKitchenOrder, canonicalInitialStageId: Int = 0): Int =
            resolveCanonicalCurrentStageId(order, canonicalInitialStageId)

        /**
         * Operational mode is derived from normalized step ids, never from step labels.
         */
        fun isDefaultPendingAndCompletedOnly(steps: List<ProductionStep>): Boolean =
            steps.size == 2 && steps.any { it.id == PENDING } && steps.any { it.id == COMPLETED }

        /**
         * Centralized visibility predicate.
         * Callers provide only the active steps and whether completed orders are shown.
         */
        fun isActiveOrderVisibleInSteps(
            order: MobileKitchenOrder,
            validStepIds: Set<Int>,
            steps: List<ProductionStep>,
            showCompleted: Boolean,
            canonicalInitialStageId: Int = 0
        ): Boolean {
            // Status 1 is the completed state. Such orders show only when completed orders are
            // requested and the COMPLETED step is present, whatever their stage id.
            if (order.status == 1) return showCompleted && validStepIds.contains(COMPLETED)
            // With only the default Pending and Completed steps, every active order is shown
            // regardless of its stage id.
            if (isDefaultPendingAndCompletedOnly(steps)) return true
            return validStepIds.contains(resolveCanonicalCurrentStageId(order, canonicalInitialStageId))
        }

        /**
         * Step id an order is shown under: COMPLETED for status 1, PENDING when only the default
         * pending/completed steps exist, otherwise the canonical current stage.
         */
        fun resolveDisplayStepId(
            order: MobileKitchenOrder,
            steps: List<ProductionStep>,
            canonicalInitialStageId: Int = 0
        ): Int {
            // The status check must come first, so a completed order still maps to COMPLETED in
            // default two-step mode.
            return when {
                order.status == 1 -> COMPLETED
                isDefaultPendingAndCompletedOnly(steps) -> PENDING
                else -> resolveCanonicalCurrentStageId(order, canonicalInitialStageId)
            }
        }
        
        /**
         * Default production steps
         */
        @Composable
        fun getAllStepsComposable(): List<ProductionStep> = listOf(
            ProductionStep(
                id = PENDING,
                nameResId = R.string.step_pending,
                color = StepViewColors.ProductionStepColors.pending,
                order = 0
            ),
            ProductionStep(
                id = PRE_PREPARATION,
                nameResId = R.string.step_pre_preparation,
                color = StepViewColors.ProductionStepColors.prePreparation,
                order = 1
            ),
            ProductionStep(
                id = IN_PREPARATION,
                nameResId = R.string.step_in_preparation,
                color = StepViewColors.ProductionStepColors.inPreparation,
                order = 2
            ),
            ProductionStep(
                id = COMPLETED,
                nameResId = R.string.step_completed,
                color = StepViewColors.ProductionStepColors.completed,
                order = 999 // Always sorted last
            )
        )
        
        // The getter builds a new list on each access, using the non-composable default colors.
        val allSteps: List<ProductionStep>
            get() = listOf(
                ProductionStep(
                    id = PENDING,
                    nameResId = R.string.step_pending,
                    color = StepViewColors.ProductionStepColors.pendingDefault,
                    order = 0
                ),
                ProductionStep(
                    id = PRE_PREPARATION,
                    nameResId = R.string.step_pre_preparation,
                    color = StepViewColors.ProductionStepColors.prePreparationDefault,
                    order = 1
                ),
                ProductionStep(
                    id = IN_PREPARATION,
                    nameResId = R.string.step_in_preparation,
                    color = StepViewColors.ProductionStepColors.inPreparationDefault,
                    order = 2
                ),
                ProductionStep(
                    id = COMPLETED,
                    nameResId = R.string.step_completed,
                    color = StepViewColors.ProductionStepColors.completedDefault,
                    order = 999 // Always sorted last
                )
            )

        /** Client-mode steps showing only 2 columns: Pendente (orders "in progress") and Pronto (orders "completed"). */
        @Composable
        fun getClientModeStepsComposable(): List<ProductionStep> = listOf(
            ProductionStep(
                id = CLIENT_MODE_PENDING,
                nameResId = R.string.client_step_pending,
                color = StepViewColors.ProductionStepColors.pending,
                order = 0
            ),
            ProductionStep(
                id = CLIENT_MODE_READY,
                nameResId = R.string.client_step_ready,
                color = StepViewColors.ProductionStepColors.completed,
                order = 1
            )
        )

        // This is rebuilt on every access, like allSteps.
        val clientModeSteps: List<ProductionStep>
            get() = listOf(
                ProductionStep(
                    id = CLIENT_MODE_PENDING,
                    nameResId = R.string.client_step_pending,
                    color = StepViewColors.ProductionStepColors.pendingDefault,
                    order = 0
                ),
                ProductionStep(
                    id = CLIENT_MODE_READY,
                    nameResId = R.string.client_step_ready,
                    color = StepViewColors.ProductionStepColors.completedDefault,
                    order = 1
                )
            )

        /** Returns true if the given step ID is a client-mode virtual step */
        fun isClientModeStep(id: Int) = id == CLIENT_MODE_PENDING || id == CLIENT_MODE_READY

        /** Completed step with theme colors */
        @Composable
        fun getCompletedStepComposable(): ProductionStep = ProductionStep(
            id = COMPLETED,
            nameResId = R.string.step_completed,
            color = StepViewColors.ProductionStepColors.completed,
            order = 999
        )

        // This is rebuilt on every access, and its order of 999 keeps it sorted after any other
        // step.
        val completedStep: ProductionStep
            get() = ProductionStep(
                id = COMPLETED,
                nameResId = R.string.step_completed,
                color = StepViewColors.ProductionStepColors.completedDefault,
                order = 999
            )

        /**
         * Places the global terminal step at the end without reindexing runtime routing stages.
         */
        val pendingAndCompletedSteps: List<ProductionStep>
            get() = listOf(
                ProductionStep(
                    id = PENDING,
                    nameResId = R.string.step_pending,
                    color = StepViewColors.ProductionStepColors.pendingDefault,
                    order = 0
                ),
                completedStep.copy(order = 1)
            )
        
        /**
         * Get ProductionStep for order based on status
         * - status == 1 (Expedida) -> COMPLETED step
         * - has localStage -> step matching localStage, clamped to the default step ids
         * - null/negative -> PENDING step
         */
        fun getStepForOrder(order: MobileKitchenOrder): ProductionStep {
            // If order is completed (status == 1), return COMPLETED step
            if (order.status == 1) {
                return allSteps.first { it.id == COMPLETED }
            }
            
            val localStage = order.getProductionStep()
            
            // Null or negative stages map to PENDING.
            return if (localStage != null && localStage >= 0) {
                // Find the step that matches the local stage
                val stageId = localStage.coerceIn(PENDING, COMPLETED)
                allSteps.first { it.id == stageId }
            } else {
                // No localStage means pending (not yet in production)
                allSteps.first { it.id == PENDING }
            }
        }
        
        /**
         * Composable version of getStepForOrder that provides localized step names
         */
        @Composable
        fun getStepForOrderComposable(order: MobileKitchenOrder): ProductionStep {
            // If order is completed (status == 1), return COMPLETED step
            if (order.status == 1) {
                return getAllStepsComposable().first { it.id == COMPLETED }
            }
            
            val localStage = order.getProductionStep()
            
            return if (localStage != null && localStage >= 0) {
                // This uses the same clamping as the non-composable version, so the ids 0..3
                // always find a match.
                val stageId = localStage.coerceIn(PENDING, COMPLETED)
                getAllStepsComposable().first { it.id == stageId }
            } else {
                getAllStepsComposable().first { it.id == PENDING }
            }
        }
        
        /**
         * Get ProductionStep for order based on status, using provided steps list
         * - status == 1 -> COMPLETED step
         * - has localStage -> step matching localStage
         * - null/empty -> PENDING step (lowest order)
         */
        fun getStepForOrder(order: MobileKitchenOrder, steps: List<ProductionStep>): ProductionStep {
            // An empty list falls back to the built-in default steps.
            if (steps.isEmpty()) return getStepForOrder(order)
            
            // If order is completed (status == 1), return COMPLETED step
            if (order.status == 1) {
                // Without a COMPLETED step, the step with the highest order stands in as the
                // terminal column.
                return steps.firstOrNull { it.id == COMPLETED } 
                    ?: steps.maxByOrNull { it.order } 
                    ?: steps.first()
            }
            
            // Use local_stage as the source of truth for step identity
            return if (order.getProductionStep() != null) {
                // Unlike the single-argument overload, this does no clamping. An unknown stage id
                // falls back to the step with the lowest order.
                steps.firstOrNull { it.id == order.getProductionStep() } 
                    ?: steps.minByOrNull { it.order } 
                    ?: steps.first()
            } else {
                // No local stage - use the step with the lowest order
                steps.minByOrNull { it.order } ?: steps.first()
            }
        }

        /**
         * Resolves an order's current step without defaulting missing canonical state to Pending.
         */
        fun getStepForOrderOrNull(order: MobileKitchenOrder, steps: List<ProductionStep>, canonicalInitialStageId: Int = 0): ProductionStep? {
            if (steps.isEmpty()) return null
            // This takes the first non-completed step in list order, not by the order property.
            val pendingStep = steps.firstOrNull { it.id != COMPLETED }
            // This returns null when the list has no COMPLETED step.
            if (order.status == 1) return steps.firstOrNull { it.id == COMPLETED }
            if (isDefaultPendingAndCompletedOnly(steps)) return pendingStep
            // An order whose stage is not in the list yields null rather than a default step.
            return steps.firstOrNull { it.id == resolveCanonicalCurrentStageId(order, canonicalInitialStageId) }
        }

        /**
         * Resolve an active order against a local store first, then against a global operator fallback.
         */
        fun resolveStepForOrderWithGlobalFallback(
            order: MobileKitchenOrder,
            localSteps: List<ProductionStep>,
            globalStepsById: Map<Int, ProductionStep>,
            canonicalInitialStageId: Int = 0
        ): ProductionStep? {
            // Completed orders never consult the global steps; they resolve only against the local
            // list.
            if (order.status == 1) return getStepForOrderOrNull(order, localSteps, canonicalInitialStageId)
            val currentStageId = resolveCanonicalCurrentStageId(order, canonicalInitialStageId)
            localSteps.firstOrNull { it.id == currentStageId }?.let { return it }
            // A stage id of 0 is treated as unset and is not looked up globally.
            if (currentStageId != 0) globalStepsById[currentStageId]?.let { return it }
            // If neither the local nor the global lookup matched, this falls back to the local
            // resolution. In default pending/completed mode that yields the pending step,
            // otherwise null.
            return getStepForOrderOrNull(order, localSteps, canonicalInitialStageId)
        }

         /**
          * Whether an order must be visible in a store, using the same predicate as isActiveOrderVisibleInSteps().
          */
        fun orderBelongsToSteps(order: MobileKitchenOrder, steps: List<ProductionStep>, canonicalInitialStageId: Int = 0): Boolean {
            // An empty step list never owns an order.
            if (steps.isEmpty()) return false
            val stepIds = steps.map { it.id }.toSet()
            // Completed orders are always allowed here, so they belong to any step list that
            // contains COMPLETED.
            return isActiveOrderVisibleInSteps(order, stepIds, steps, showCompleted = true, canonicalInitialStageId)
        }
        
        /**
         * Convert production stages from database to ProductionStep.
         * Order property is the stage's position in the list.
         */
        fun fromDatabaseStages(stages: List<ProductionAreaStage>): List<ProductionStep> {
            // The list position becomes the order, so database list order defines column order.
            // The ids are taken as stored and need not match the built-in constants.
            return stages.mapIndexed { index, stage ->
                ProductionStep(
                    id = stage.id,
                    name = stage.name,
                    color = parseColor(stage.color, Palette.gray600),
                    textColor = parseColor(stage.textColor, Color.White),
                    order = index
                )
            }
        }

        /**
         * Parse hex color string to Color
         */
        private fun parseColor(colorString: String?, defaultColor: Color): Color {
            // A null color uses the caller's default without logging.
            if (colorString == null) return defaultColor
            return try {
                val hex = colorString.removePrefix("#")
                // The alpha byte is always forced opaque, for example "#FF5733" becomes
                // 0xFFFF5733. An alpha given in an eight-digit string is overridden.
                Color((hex.toLong(16) or (0xFF000000 /* opaque alpha */)))
            } catch (e: Exception) {
                // Unparseable hex is logged and replaced by the default, so a bad stage color
                // never aborts the conversion.
                AppLogger.logError(pt.xd.xdmapi.R.string.unexpected_error_processing_file, "Failed to parse color: $colorString", e)
                defaultColor
            }
        }
    }
}
