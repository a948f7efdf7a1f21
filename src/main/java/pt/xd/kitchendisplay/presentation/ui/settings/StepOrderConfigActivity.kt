package pt.xd.kitchendisplay.presentation.ui.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.StepOrderPreferencesManager

class StepOrderConfigActivity : ComponentActivity() {
    
    private var currentSteps: List<ProductionStep> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must run before setContent, because currentSteps is read only when the screen is first
        // composed.
        loadCurrentSteps()
        
        setContent {
            AppTheme {
                StepOrderConfigScreen(
                    currentSteps = currentSteps,
                    onSave = { reorderedSteps ->
                        saveStepOrder(reorderedSteps)
                        finish()
                    },
                    onCancel = { finish() },
                    onReset = { resetToDefaultOrder() }
                )
            }
        }
    }
    
    private fun loadCurrentSteps() {
        try {
            val app = application as Application
            val productionAreaStages = app.productionAreaStages
            
            // With no stages the list stays empty, so even the completed step is left out.
            currentSteps = if (productionAreaStages.isEmpty()) {
                emptyList()
            } else {
                val dbSteps = ProductionStep.fromDatabaseStages(productionAreaStages)
                // Apply current custom order
                val customOrderSteps = StepOrderPreferencesManager.applyCustomOrder(this, dbSteps)
                
                // Add the completed step
                val maxOrder = customOrderSteps.maxOfOrNull { it.order } ?: 0
                // The completed step always goes last, after the highest order; with no custom
                // steps it gets order 1.
                val completedStep = ProductionStep.completedStep.copy(order = maxOrder + 1)
                
                (customOrderSteps + completedStep)
            }
        } catch (e: Exception) {
            // Any failure while loading leaves the screen with an empty list instead of crashing.
            currentSteps = emptyList()
        }
    }
    
    private fun saveStepOrder(steps: List<ProductionStep>) {
        // Exclude the completed step (id = 3) from the saved order
        val stepOrder = steps.filter { it.id != 3 }.map { it.id }
        
        StepOrderPreferencesManager.saveCustomOrder(this, stepOrder)
        // Saving also turns the custom order on, so the saved list takes effect right away.
        StepOrderPreferencesManager.setCustomOrderEnabled(this, true)
    }
    
    private fun resetToDefaultOrder() {
        // The custom order is cleared before reloading, so the reload applies the default order.
        StepOrderPreferencesManager.clearCustomOrder(this)
        loadCurrentSteps()
        recreate() // Recreate the activity to show the reset order
    }
}
