/*
 * Builds a screen where the user reorders production steps and stores that order. onCreate loads
 * the stages from Application, applies any stored custom order through
 * StepOrderPreferencesManager, appends a copy of ProductionStep.completedStep, and passes the list
 * to StepOrderConfigScreen. The screen keeps its own working copy in Compose state and swaps
 * neighbouring rows through moveUp and moveDown. Save writes the ids other than id 3 and enables
 * the custom order before finishing. Reset clears the stored order and recreates the activity;
 * StepList and StepItem draw the rows, and every layer keeps id 3 pinned.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.StepOrderPreferencesManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

/**
 * Hosts the screen and does all preference writes; the composable below only reports the user's
 * choices back through its callbacks.
 */
class StepOrderConfigActivity : ComponentActivity() {
    
    /**
     * Filled by loadCurrentSteps and read once as initialSteps; it stays empty when there are no
     * stages or when loading throws.
     */
    private var currentSteps: List<ProductionStep> = emptyList()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must run before setContent, because the lambda reads currentSteps, and the screen copies
        // that value into remembered state only on its first composition.
        loadCurrentSteps()
        
        setContent {
            AppTheme {
                // Save persists and then closes, Cancel closes without writing anything, and Reset
                // leaves the closing or recreating to resetToDefaultOrder.
                StepOrderConfigScreen(
                    initialSteps = currentSteps,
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
    
    /**
     * Produces the stored order followed by the completed step. For example, if the custom-ordered
     * steps carry orders 1, 2 and 3, the appended step gets order 4.
     */
    private fun loadCurrentSteps() {
        try {
            // A failed cast or a failing call lands in the catch below, so the screen opens with
            // an empty list and shows no error.
            val app = application as Application
            val productionAreaStages = app.getProductionAreaStages()
            
            // With no stages, not even the completed step is added, so the list renders empty and
            // no move is possible.
            currentSteps = if (productionAreaStages.isEmpty()) {
                emptyList()
            } else {
                val dbSteps = ProductionStep.fromDatabaseStages(productionAreaStages)
                // Apply current custom order
                val customOrderSteps = StepOrderPreferencesManager.applyCustomOrder(this, dbSteps)
                
                // Add the completed step
                val maxOrder = customOrderSteps.maxOfOrNull { it.order } ?: 0
                // copy keeps the shared completedStep untouched and only renumbers this instance;
                // if the ordered list were empty, maxOfOrNull gives null, so the order becomes 0 +
                // 1 = 1.
                val completedStep = ProductionStep.completedStep.copy(order = maxOrder + 1)
                
                (customOrderSteps + completedStep)
            }
        } catch (e: Exception) {
            // Any exception, including one thrown from the preferences helper, is swallowed here.
            currentSteps = emptyList()
        }
    }
    
    /**
     * Stores ids only, in list order, and never the order fields. For example, rows with ids [5,
     * 2, 3, 1] are saved as [5, 2, 1].
     */
    private fun saveStepOrder(steps: List<ProductionStep>) {
        // Exclude the completed step (id = 3) from the saved order
        val stepOrder = steps.filter { it.id != 3 }.map { it.id }
        
        // The order is written first and only then flagged as enabled.
        StepOrderPreferencesManager.saveCustomOrder(this, stepOrder)
        StepOrderPreferencesManager.setCustomOrderEnabled(this, true)
    }
    
    /**
     * Invoked from the reset dialog's confirm button; the working list on the screen is not
     * touched directly.
     */
    private fun resetToDefaultOrder() {
        // Once the stored order is gone, the onCreate run by recreate reloads the steps without
        // the custom arrangement.
        StepOrderPreferencesManager.clearCustomOrder(this)
        loadCurrentSteps()
        recreate() // Recreate the activity to show the reset order
    }
}

/**
 * Works on a local copy of initialSteps, which remember reads only on the first composition, so
 * later changes to the argument are ignored. hasChanges turns true on the first accepted swap and
 * never turns back, even when rows are moved back to where they started; until then Save stays
 * disabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StepOrderConfigScreen(
    initialSteps: List<ProductionStep>,
    onSave: (List<ProductionStep>) -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit
) {
    val dimens = responsiveDimens()
    
    var steps by remember { mutableStateOf(initialSteps) }
    var hasChanges by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }
    
    // Validate move operations
    fun canSwap(position: Int, targetPosition: Int): Boolean {
        // getOrNull rejects targets outside the list, such as -1 from moveUp on the first row or
        // size from moveDown on the last.
        val step1 = steps.getOrNull(position) ?: return false
        val step2 = steps.getOrNull(targetPosition) ?: return false
        
        // The step with id 3 never changes place
        if (step1.id == 3 || step2.id == 3) return false
        
        // Any two existing rows may trade places as long as neither has id 3; for example, in [A,
        // B, S3] swapping 0 and 1 passes, while swapping 1 and 2 fails.
        return true
    }
    
    // Swaps the row with the one above it. For example, [A, B, C] with moveUp(2) becomes [A, C,
    // B].
    fun moveUp(position: Int) {
        if (!canSwap(position, position - 1)) return
        
        // A fresh list is built and assigned, rather than mutating the old one, so the state
        // holder sees a new unequal value and recomposes.
        val newSteps = steps.toMutableList()
        val temp = newSteps[position]
        newSteps[position] = newSteps[position - 1]
        newSteps[position - 1] = temp
        
        steps = newSteps
        hasChanges = true
    }
    
    // Mirrors moveUp toward the end. For example, in [A, B, S3], moveDown(1) is refused because
    // the target row has id 3.
    fun moveDown(position: Int) {
        if (!canSwap(position, position + 1)) return
        
        val newSteps = steps.toMutableList()
        val temp = newSteps[position]
        newSteps[position] = newSteps[position + 1]
        newSteps[position + 1] = temp
        
        steps = newSteps
        hasChanges = true
    }
    
    // The back arrow and the Cancel button both call onCancel, so unsaved reordering is dropped
    // without any prompt.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Configurar Ordem das Etapas",
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Cancelar"
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { showResetDialog = true }) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Restaurar padrão"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Palette.blue700
                )
            )
        },
        bottomBar = {
            BottomAppBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(dimens.paddingLarge),
                    horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium)
                ) {
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Cancelar")
                    }
                    // onSave receives the whole working list, including the id 3 row; the activity
                    // filters that row out before storing.
                    Button(
                        onClick = { onSave(steps) },
                        modifier = Modifier.weight(1f),
                        enabled = hasChanges
                    ) {
                        Text("Guardar")
                    }
                }
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Info card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimens.paddingLarge),
                colors = CardDefaults.cardColors(
                    containerColor = Palette.blue700
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column(
                    modifier = Modifier.padding(dimens.paddingLarge),
                    verticalArrangement = Arrangement.spacedBy(dimens.paddingMedium)
                ) {
                    Text(
                        text = "ℹ️ A etapa \"Armazenar\" mantém-se sempre na posição 4",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            
            // Steps list
            StepList(
                steps = steps,
                onMoveUp = ::moveUp,
                onMoveDown = ::moveDown
            )
        }
    }
    
    // Reset confirmation dialog
    if (showResetDialog) {
        // Shown while showResetDialog is true; confirm calls onReset before hiding the dialog,
        // while tapping outside or pressing Cancel only hides it.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            icon = {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null
                )
            },
            title = {
                Text("Restaurar Ordem Padrão?")
            },
            text = {
                Text("Tem certeza que deseja restaurar a ordem padrão das etapas?")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onReset()
                        showResetDialog = false
                    }
                ) {
                    Text("Restaurar")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showResetDialog = false }
                ) {
                    Text("Cancelar")
                }
            }
        )
    }
}

/**
 * Renders the rows with 1-based position numbers. Because step.id is the lazy key, ids must be
 * unique within the list, or LazyColumn throws.
 */
@Composable
fun StepList(
    steps: List<ProductionStep>,
    onMoveUp: (Int) -> Unit,
    onMoveDown: (Int) -> Unit
) {
    val dimens = responsiveDimens()
    
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(dimens.paddingLarge),
        verticalArrangement = Arrangement.spacedBy(dimens.paddingMedium)
    ) {
        // The arrow flags repeat canSwap's neighbour rule, so a disabled arrow and a refused swap
        // agree. Each click lambda captures its own index, for example onMoveDown(1) for the
        // second row.
        itemsIndexed(
            items = steps,
            key = { _, step -> step.id }
        ) { index, step ->
            StepItem(
                step = step,
                position = index + 1,
                canMoveUp = index > 0 && steps[index - 1].id != 3,
                canMoveDown = index < steps.size - 1 && steps[index + 1].id != 3,
                onMoveUp = { onMoveUp(index) },
                onMoveDown = { onMoveDown(index) }
            )
        }
    }
}

/**
 * Stateless row; it only reflects the flags and forwards clicks. A row with id 3 gets the
 * surfaceVariant colour, a caption and a lock icon instead of arrows.
 */
@Composable
fun StepItem(
    step: ProductionStep,
    position: Int,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit
) {
    val dimens = responsiveDimens()
    // Read here because getDisplayName below needs a Context to resolve the step's label.
    val context = LocalContext.current
    
    // The step with id 3 has a fixed position
    val isFixed = step.id == 3
    
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isFixed) 
                MaterialTheme.colorScheme.surfaceVariant 
            else 
                MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dimens.paddingLarge),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium)
        ) {
            // Position number
            Surface(
                modifier = Modifier.size(dimens.size(40f)),
                shape = MaterialTheme.shapes.small,
                color = step.color
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = position.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
            
            // Color indicator
            Box(
                modifier = Modifier
                    .width(dimens.paddingSmall)
                    .height(dimens.size(40f))
                    .background(step.color, MaterialTheme.shapes.small)
            )
            
            // Step name
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = step.getDisplayName(context),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium
                )
                if (isFixed) {
                    Text(
                        text = "Posição fixa (sempre última)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            
            // Move buttons
            if (!isFixed) {
                // Disabled arrows are also drawn at 30% alpha, so the state is visible even though
                // the buttons ignore taps.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    IconButton(
                        onClick = onMoveUp,
                        enabled = canMoveUp,
                        modifier = Modifier.size(dimens.size(40f))
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowUp,
                            contentDescription = "Mover para cima",
                            tint = if (canMoveUp) 
                                MaterialTheme.colorScheme.primary 
                            else 
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                        )
                    }
                    IconButton(
                        onClick = onMoveDown,
                        enabled = canMoveDown,
                        modifier = Modifier.size(dimens.size(40f))
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = "Mover para baixo",
                            tint = if (canMoveDown) 
                                MaterialTheme.colorScheme.primary 
                            else 
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                        )
                    }
                }
            } else {
                // Takes the same 40-unit size as the arrow buttons, so fixed and movable rows keep
                // the same layout.
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "Etapa fixa",
                    modifier = Modifier.size(dimens.size(40f)),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
