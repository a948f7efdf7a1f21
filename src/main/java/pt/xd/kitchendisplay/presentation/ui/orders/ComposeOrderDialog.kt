package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.preference.PreferenceManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.presentation.keyboard.KeyInterceptingWindowCallback
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActionHandler
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActionPriority
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardEventHandler
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.entities.MobileKitchenOrder
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.Serializable
import java.util.IdentityHashMap
import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Done
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.presentation.ui.components.CookSelectionDialog
import pt.xd.kitchendisplay.presentation.ui.components.ItemDetailsDialog
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.ProductionAreaEmployee
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import pt.xd.kitchendisplay.presentation.utils.OrderLayoutConstants
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import pt.xd.kitchendisplay.presentation.modifierstyle.rememberResolvedModifierStyle
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.tableAdditionHighlightColor
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.lazy.LazyColumn
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.presentation.modifierstyle.rememberArticleAttributesIndex
import pt.xd.kitchendisplay.presentation.utils.rememberDirectAnulatedItemKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectTransferredItemKeys
import pt.xd.xdmapi.entities.MobileItem
import androidx.compose.material3.CheckboxDefaults
import pt.xd.xdmapi.extension.toString
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextDecoration

/**
 * Full-screen transparent dialog that lets the user select items of one order and returns the
 * outcome as an activity result. The keyboard drives focus over the list and footer buttons.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ComposeOrderDialog : Hilt_ComposeOrderDialog(), KeyboardActionHandler {

    @Inject
    lateinit var ordersRepository: IOrdersRepository

    @Inject
    @IoDispatcher
    lateinit var ioDispatcher: CoroutineDispatcher

    private var prefs: SharedPreferences? = null

    private val settingsManager: SettingsManager by lazy { SettingsManager(applicationContext) }
    private val configManager: KeyboardConfigManager by lazy { KeyboardConfigManager(applicationContext) }
    private val keyboardEventHandler: KeyboardEventHandler by lazy {
        KeyboardEventHandler(
            configManager = configManager,
            actionHandler = this,
            priorityOrder = KeyboardActionPriority.orderFor(KeyboardActionPriority.Context.ORDER_DIALOG)
        )
    }

    // Order data
    var order: MobileKitchenOrder? = null
    var layout: Int = 0

    // Settings
    var showTableInfoInGrouped: Boolean = true
    var shouldGroupItems: Boolean = false

    // Mode and context flags
    var dialogMode: Int = 0 // 1 = restore, anything else = finish
    var currentViewType: Int = 0
    var allowStepControls: Boolean = false

    // Initially struck items snapshot
    private var initiallyStruckKeys: Set<String> = emptySet()

    // Table addition item keys
    var tableAdditionItemKeys: Set<String> = emptySet()

    // Keyboard focus state. Focus indices span list items first, then dialog buttons.
    private val focusedIndexFlow = MutableStateFlow(0)
    val focusedIndex: StateFlow<Int>
        get() = focusedIndexFlow.asStateFlow()

    /**
     * These fields are written through publishFocusStructure from the content and read when keys
     * are dispatched, so each read sees the latest published value.
     */
    @Volatile
    private var listItemCount: Int = 0

    @Volatile
    private var buttonActions: List<DialogButtonBinding> = emptyList()

    @Volatile
    private var toggleItemAtDisplayIndex: ((Int) -> Unit)? = null

    /**
     * Called by the content whenever the item count or buttons change. It stores the focus layout
     * and pulls the current focus back into the new range.
     */
    fun publishFocusStructure(
        itemCount: Int,
        buttons: List<DialogButtonBinding>,
        toggleItemAtDisplayIndex: (Int) -> Unit
    ) {
        listItemCount = itemCount
        buttonActions = buttons
        this.toggleItemAtDisplayIndex = toggleItemAtDisplayIndex
        // Focus indices run over list items, then buttons: 3 items and 2 buttons give 0..4. With
        // nothing published, coerceAtLeast(0) keeps the range at 0..0, because coerceIn throws
        // when max is below min.
        val maxIndex = (itemCount + buttons.size - 1).coerceAtLeast(0)
        val current = focusedIndexFlow.value
        val clamped = current.coerceIn(0, maxIndex)
        if (clamped != current) {
            focusedIndexFlow.value = clamped
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The theme is chosen before super.onCreate so it applies to the window being created. A
        // missing "pref_key_theme" reads as "1" and selects the dark overlay theme.
        setTheme(
            if (prefs?.getString("pref_key_theme", "1") == "1") R.style.Theme_XDMobileKitchen_OverlayActivity_Dark
            else R.style.Theme_XDMobileKitchen_OverlayActivity_Light
        )
        super.onCreate(savedInstanceState)

        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        installKeyboardInterceptor()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cancelAndFinish()
            }
        })

        // Get order from intent
        val receivedOrder = IntentCompat.getSerializableExtra(intent, "ORDER", MobileKitchenOrder::class.java)
        // The dialog cannot run without an order, so a missing "ORDER" extra ends creation with an
        // exception.
        if (receivedOrder == null) {
            throw IllegalStateException(getString(R.string.error_order_not_found))
        }
        order = receivedOrder
        if (receivedOrder != null) {
            val staticStruck = StrikethroughManager.struckItemsFor(receivedOrder)
            val dynamicStruck = StrikethroughManager.allStruckItemKeys()
            // This snapshot combines static and dynamic strikethroughs as they were when the
            // dialog opened. Every selection result is measured against it.
            initiallyStruckKeys = StrikethroughManager.struckKeysForDisplay(receivedOrder, staticStruck + dynamicStruck)
        }

        // Missing extras fall back to 0, which means finish mode, since only 1 selects restore.
        layout = intent.getIntExtra("LAYOUTID", 0)
        dialogMode = intent.getIntExtra("MODE", 0)
        currentViewType = intent.getIntExtra("CURRENT_VIEW_TYPE", 0)

        // Load preferences
        showTableInfoInGrouped = settingsManager.showTableInGrouped
        shouldGroupItems = settingsManager.shouldGroup

        // Get table addition item keys
        tableAdditionItemKeys = intent.getStringArrayListExtra("NEW_ITEM_KEYS")?.toSet() ?: emptySet()

        // Load item selection settings
        val checkAllChildren = settingsManager.checkAllChildren
        val handleComplementsAsIndependentItems = settingsManager.handleComplementsAsIndependentItems

        // Defaults to false, which makes the keyboard step actions inert.
        allowStepControls = intent.getBooleanExtra("ALLOW_STEP_CONTROLS", false)

        setContent {
            AppTheme {
                order?.let { order ->
                    OrderDialogContent(
                        order = order,
                        repository = ordersRepository,
                        ioDispatcher = ioDispatcher,
                        config = DialogConfiguration(
                            layout = layout,
                            showTableInfoInGrouped = showTableInfoInGrouped,
                            shouldGroupItems = shouldGroupItems,
                            checkAllChildren = checkAllChildren,
                            handleComplementsIndependently = handleComplementsAsIndependentItems,
                            dialogMode = dialogMode,
                            currentViewType = currentViewType,
                            allowStepControls = allowStepControls,
                            tableAdditionItemKeys = tableAdditionItemKeys
                        ),
                        callbacks = DialogCallbacks(
                            onBackClick = { cancelAndFinish() },
                            onSelectAllClick = { selectedItems -> handleSelectAllClick(selectedItems) },
                            onConfirmClick = { selectedExpandedItems -> handleConfirmClick(selectedExpandedItems) },
                            onStepBackClick = { selectedExpandedItems -> handleStepNavigationClick(isAdvance = false, selectedExpandedItems = selectedExpandedItems) },
                            onStepForwardClick = { selectedExpandedItems -> handleStepNavigationClick(isAdvance = true, selectedExpandedItems = selectedExpandedItems) }
                        ),
                        focusState = DialogFocusState(
                            focusedIndexFlow = focusedIndex,
                            publishStructure = { count, buttons, onToggle ->
                                publishFocusStructure(count, buttons, onToggle)
                            }
                        )
                    )
                }
            }
        }
    }

    // ==================== Navigation ====================

    internal fun handleStepNavigationClick(isAdvance: Boolean, selectedExpandedItems: List<Boolean>) {
        val receivedOrder = order ?: return

        // An empty list, which is what keyboard step navigation passes, or one with nothing
        // ticked, yields null. The else branch then returns the unchanged order.
        val selectionResult = if (selectedExpandedItems.any { it }) {
            buildSelectionResult(
                selectedItems = selectedExpandedItems,
                order = receivedOrder,
                initiallyStruckKeys = initiallyStruckKeys,
                shouldGroupItems = shouldGroupItems
            )
        } else null

        // An advance that completes only part of the order returns the selected items as the order
        // and marks the result as a strikethrough selection.
        val isAdvancePartial = isAdvance && selectionResult != null
            && selectionResult.items.isNotEmpty()
            && selectionResult.isFullCompletion == false
        // An advance whose only effect is unticking already-struck items is an undo. It returns
        // the original order and sends no step flag.
        val isAdvanceUndo = isAdvance && selectionResult != null
            && selectionResult.items.isEmpty()
            && selectionResult.struckItemsToRestore.isNotEmpty()
        val isBackPartial = !isAdvance && selectionResult != null
            && selectionResult.items.isNotEmpty()

        val returnIntent = Intent()

        when {
            isAdvancePartial -> {
                val mutatedOrder = receivedOrder.clone()
                mutatedOrder.content = ArrayList(selectionResult!!.items.map { it.deepCopy() })
                returnIntent.putExtra("ORDER", mutatedOrder)
                returnIntent.putExtra("STRIKETHROUGH_SELECTION", true)
            }

            isBackPartial -> {
                val mutatedOrder = receivedOrder.clone()
                mutatedOrder.content = ArrayList(selectionResult!!.items.map { it.deepCopy() })
                returnIntent.putExtra("ORDER", mutatedOrder)
            }

            else -> {
                returnIntent.putExtra("ORDER", receivedOrder)
            }
        }

        // Deselected struck items are sent only on advance. Stepping back never restores
        // strikethroughs.
        if (isAdvance && selectionResult?.struckItemsToRestore?.isNotEmpty() == true) {
            returnIntent.putExtra("DESELECTED_STRUCK_ITEMS", selectionResult.struckItemsToRestore)
        }

        returnIntent.putExtra("CURRENT_VIEW_TYPE", currentViewType)
        returnIntent.putExtra("ORDER_COMPLETED", false)
        returnIntent.putExtra("ORDER_RESTORE", false)
        // The step flag is left off for an undo, so the result carries only the struck items to
        // restore.
        if (!isAdvanceUndo) {
            returnIntent.putExtra(if (isAdvance) "STEP_ADVANCE" else "STEP_BACK", true)
        }

        setResult(RESULT_OK, returnIntent)
        finish()
    }

    private fun installKeyboardInterceptor() {
        val original = window?.callback ?: return
        // The existing callback is wrapped, not replaced. This runs after super.onCreate so the
        // window and its callback already exist.
        window?.callback = KeyInterceptingWindowCallback(original, ::handleInterceptedKeyEvent)
    }

    /**
     * Only key-down events reach the handler. Every other action reports the key as not handled.
     */
    internal fun handleInterceptedKeyEvent(event: KeyEvent): Boolean =
        event.action == KeyEvent.ACTION_DOWN && keyboardEventHandler.handleKeyEvent(event)

    // ==================== Keyboard ====================

    override fun onKeyboardAction(action: KeyboardAction): Boolean {
        return when (action) {
            KeyboardAction.NAVIGATE_UP -> handleFocusShift(-1)
            KeyboardAction.NAVIGATE_DOWN -> handleFocusShift(1)
            KeyboardAction.NAVIGATE_LEFT -> handleHorizontalFocusShift(-1)
            KeyboardAction.NAVIGATE_RIGHT -> handleHorizontalFocusShift(1)
            KeyboardAction.OPEN_ORDER -> handleActivateFocused()
            // T actuates based on context: toggle a list item, or activate the focused button.
            KeyboardAction.TOGGLE_ITEM -> handleToggleOrActivateFocused()
            KeyboardAction.ADVANCE_STEP -> dispatchStepNavigation(isAdvance = true)
            KeyboardAction.STEP_BACK -> dispatchStepNavigation(isAdvance = false)
            KeyboardAction.CLOSE_DIALOG -> { cancelAndFinish(); true }
            else -> false
        }
    }

    private fun dispatchStepNavigation(isAdvance: Boolean): Boolean {
        // Returns false when step controls are off or do not apply, so the key counts as unhandled.
        val currentOrder = order
        if (!allowStepControls || dialogMode == 1 || currentOrder == null ||
            currentOrder.status == 2 || currentOrder.isCancellationOrder()
        ) return false
        // Keyboard step navigation sends no selection, so it always steps the whole order.
        handleStepNavigationClick(isAdvance = isAdvance, selectedExpandedItems = emptyList())
        return true
    }

    private fun handleFocusShift(delta: Int): Boolean {
        val size = listItemCount + buttonActions.size
        if (size <= 0) return false
        val current = focusedIndexFlow.value
        val next = (current + delta).coerceIn(0, size - 1)
        focusedIndexFlow.value = next
        return true
    }

    private fun handleHorizontalFocusShift(delta: Int): Boolean {
        val size = listItemCount + buttonActions.size
        if (size <= 0) return false
        val current = focusedIndexFlow.value
        // In the list, left and right move like up and down within the full range. With 3 items
        // and 2 buttons, right from index 2 reaches 3, the first button.
        val newIndex: Int = if (current < listItemCount) {
            // In list: shift by delta, clamping at list bounds.
            (current + delta).coerceIn(0, size - 1)
        } else {
            // In buttons row: shift clamps to button bounds (do not leak into list).
            val buttonOffset = current - listItemCount
            val newOffset = buttonOffset + delta
            when {
                // Left from the first button goes to the last list item. With no list items, focus
                // stays where it is.
                newOffset < 0 -> {
                    if (listItemCount > 0) listItemCount - 1 else current
                }
                newOffset >= buttonActions.size -> {
                    // Already at the rightmost button: stay put.
                    current
                }
                else -> listItemCount + newOffset
            }
        }
        focusedIndexFlow.value = newIndex
        return true
    }

    private fun handleActivateFocused(): Boolean {
        val current = focusedIndexFlow.value
        // ENTER on a list item is consumed so it does nothing else.
        if (current < listItemCount) {
            // ENTER on a list item is a no-op. Item activation is T's job.
            return true
        }
        val buttonIndex = current - listItemCount
        // A focus index past the last button leaves the key unhandled. A disabled button still
        // consumes the key but does nothing.
        val binding = buttonActions.getOrNull(buttonIndex) ?: return false
        if (!binding.enabled) return true
        binding.action()
        return true
    }

    /**
     * T is context-sensitive inside the order dialog: while a list item has focus, it toggles the
     * item's strikethrough. Once focus moves to a footer button, T activates that button — same as
     * ENTER.
     */
    private fun handleToggleOrActivateFocused(): Boolean {
        val current = focusedIndexFlow.value
        if (current < listItemCount) {
            // Before the content publishes a toggle callback, T on a list item is consumed and
            // does nothing.
            val toggle = toggleItemAtDisplayIndex ?: return true
            toggle(current)
            return true
        }
        val buttonIndex = current - listItemCount
        val binding = buttonActions.getOrNull(buttonIndex) ?: return false
        if (!binding.enabled) return true
        binding.action()
        return true
    }

    // ==================== Actions ====================

    internal fun cancelAndFinish() {
        val resultIntent = Intent()
        // Even a cancel returns the view type it was opened with.
        resultIntent.putExtra("CURRENT_VIEW_TYPE", currentViewType)
        setResult(RESULT_CANCELED, resultIntent)
        finish()
    }

    internal fun handleSelectAllClick(selectedItems: List<Boolean>) {
        // In restore mode, select-all follows the restore path, not the finish path.
        if (dialogMode == 1) {
            handleRestoreClick(selectedItems)
            return
        }

        val receivedOrder = order ?: return
        val selectionResult = buildSelectionResult(
            selectedItems = selectedItems,
            order = receivedOrder,
            initiallyStruckKeys = initiallyStruckKeys,
            shouldGroupItems = shouldGroupItems
        )
        val returnIntent = createReturnIntent(selectionResult)

        setResult(RESULT_OK, returnIntent)
        finish()
    }

    internal fun handleConfirmClick(selectedExpandedItems: List<Boolean>) {
        if (dialogMode == 1) {
            handleRestoreClick(selectedExpandedItems)
        } else {
            handleFinishClick(selectedExpandedItems)
        }
    }

    private fun handleRestoreClick(selectedExpandedItems: List<Boolean>) {
        val receivedOrder = order ?: return
        val selectionResult = buildSelectionResult(
            selectedItems = selectedExpandedItems,
            order = receivedOrder,
            initiallyStruckKeys = initiallyStruckKeys,
            shouldGroupItems = shouldGroupItems
        )

        // Standalone strikethrough deselection — user unchecked an already-struck item with nothing struck
        if (selectionResult.struckItemsToRestore.isNotEmpty() && selectionResult.items.isEmpty()) {
            val returnIntent = Intent()
            returnIntent.putExtra("ORDER", receivedOrder)
            returnIntent.putExtra("ORDER_COMPLETED", false)
            returnIntent.putExtra("ORDER_RESTORE", false)
            returnIntent.putExtra("CURRENT_VIEW_TYPE", currentViewType)
            returnIntent.putExtra("DESELECTED_STRUCK_ITEMS", selectionResult.struckItemsToRestore)
            setResult(RESULT_OK, returnIntent)
            finish()
            return
        }

        // With nothing selected and nothing to restore, no result is set and the dialog stays
        // open.
        if (selectionResult.items.isEmpty()) return

        val returnIntent = Intent()
        // The clone's content is replaced with only the selected items, so the returned order
        // lists just what is restored.
        val mutatedOrder = receivedOrder.clone()
        mutatedOrder.content = ArrayList(selectionResult.items.map { item -> item.deepCopy() })
        returnIntent.putExtra("ORDER", mutatedOrder)
        returnIntent.putExtra("ORDER_RESTORE", true)
        returnIntent.putExtra("ORDER_COMPLETED", false)
        returnIntent.putExtra("FULL_COMPLETION", selectionResult.isFullCompletion)
        returnIntent.putExtra("CURRENT_VIEW_TYPE", currentViewType)

        setResult(RESULT_OK, returnIntent)
        finish()
    }

    private fun handleFinishClick(selectedExpandedItems: List<Boolean>) {
        val receivedOrder = order ?: return
        val selectionResult = buildSelectionResult(
            selectedItems = selectedExpandedItems,
            order = receivedOrder,
            initiallyStruckKeys = initiallyStruckKeys,
            shouldGroupItems = shouldGroupItems
        )
        val returnIntent = createReturnIntent(selectionResult)

        setResult(RESULT_OK, returnIntent)
        finish()
    }

    private fun createReturnIntent(selectionResult: SelectionResult): Intent {
        val intent = Intent()
        // Without an order, the returned intent carries no extras at all.
        val currentOrder = order ?: return intent

        // With no items selected, the original order comes back as not completed. With some
        // selected, a clone holding only those items is marked completed, and FULL_COMPLETION
        // tells whether that covers the whole order.
        if (selectionResult.items.isEmpty()) {
            intent.putExtra("ORDER", currentOrder)
            intent.putExtra("ORDER_COMPLETED", false)
            intent.putExtra("ORDER_RESTORE", false)
        } else {
            val mutatedOrder = currentOrder.clone()
            mutatedOrder.content = ArrayList(selectionResult.items.map { item -> item.deepCopy() })
            intent.putExtra("ORDER", mutatedOrder)
            intent.putExtra("ORDER_COMPLETED", true)
            intent.putExtra("FULL_COMPLETION", selectionResult.isFullCompletion)
            intent.putExtra("ORDER_RESTORE", false)
        }

        // Struck items the user deselected and that must be restored
        if (selectionResult.struckItemsToRestore.isNotEmpty()) {
            intent.putExtra("DESELECTED_STRUCK_ITEMS", selectionResult.struckItemsToRestore)
        }

        intent.putExtra("CURRENT_VIEW_TYPE", currentViewType)
        return intent
    }
}

private inline fun <reified T : Serializable> Intent.serializableExtra(key: String): T? =
    IntentCompat.getSerializableExtra(this, key, T::class.java)

/**
 * Sums the selection weights of the selected expanded items, keyed by their original index.
 */
fun calculateSelectedCounts(
    selectedExpandedItems: List<Boolean>,
    expandedItems: List<SelectionItem>
): Map<Int, Int> {
    // Keeps keys in the order their first selected item appears.
    val counts = LinkedHashMap<Int, Int>()
    // Flags line up with expandedItems by position; getOrNull ignores flags past the end of that
    // list. Several expanded items sharing one originalIndex add their weights together.
    selectedExpandedItems.forEachIndexed { index, selected ->
        if (selected) {
            expandedItems.getOrNull(index)?.let { item ->
                counts[item.originalIndex] = (counts[item.originalIndex] ?: 0) + item.selectionWeight
            }
        }
    }
    return counts
}

fun createExpandedItemsMapping(order: MobileKitchenOrder): List<SelectionItem> {
    val items = mutableListOf<SelectionItem>()
    val projection = createDialogContentProjection(order.content ?: emptyList(), false)
    for (content in projection.contents) {
        // Type 3 items without a parent are left out
        if (content.itemType == 3 && content.parentId == 0) {
            continue
        }
        items.add(
            SelectionItem(
                content.deepCopy(),
                projection.sourceIndexOf(content),
                items.size,
                content.quantity.toInt().coerceAtLeast(1)
            )
        )
    }
    return items
}

private fun createGroupedItemsMapping(order: MobileKitchenOrder): List<SelectionItem> {
    val projection = createDialogContentProjection(order.content ?: emptyList(), true)
    val contents = projection.contents
    val context = ItemMappingContext(projection)
    val rootItems = contents.filter { it.parentId == 0 }
    val childrenByParentId = contents.filter { it.parentId != 0 }.groupBy { it.parentId }
    for (item in rootItems) {
        addItemWithDescendants(item, childrenByParentId, context)
    }
    // Runs after the tree walk, so only contents not already reached from a root can be added
    // here, at the end.
    addOrphanItems(contents, context)
    return context.groupedItems
}

/**
 * Clones the source contents, remembering each clone's source index, sorts them by id
 * and reorders them so complements follow their parents.
 */
private fun createDialogContentProjection(
    sourceContents: List<MobileKitchenOrderContent>,
    deduplicateGuids: Boolean
): DialogContentProjection {
    // Keyed by identity, so clones that compare equal still map back to their own source
    // positions.
    val sourceIndices = IdentityHashMap<MobileKitchenOrderContent, Int>()
    val clones = sourceContents.mapIndexed { index, content ->
        content.clone().also { sourceIndices[it] = index }
    }
    // Sorting is stable, so contents with equal ids keep their source order; a new ArrayList
    // leaves the clones list itself untouched.
    val sorted = ArrayList(clones.sortedBy { it.id })
    // Orphan complements are relinked before the reorder, so the reorder places them under their
    // relinked parents.
    ComplementContentOrder.relinkOrphanComplements(sorted)
    val reordered = ComplementContentOrder.reorderItemsWithComplements(sorted, deduplicateGuids)
    return DialogContentProjection(reordered, sourceIndices)
}

private fun addItemWithDescendants(
    item: MobileKitchenOrderContent,
    childrenByParentId: Map<Int, List<MobileKitchenOrderContent>>,
    context: ItemMappingContext
) {
    // An item reachable from more than one parent is added only the first time it is met.
    if (isAlreadyAdded(item, context)) {
        return
    }
    // A parentless type-3 item is not added itself, but its children are still walked.
    if (shouldIncludeItem(item)) {
        addItemToContext(item, context)
    }
    for (child in sortChildrenByType(childrenByParentId[item.id] ?: emptyList())) {
        addItemWithDescendants(child, childrenByParentId, context)
    }
}

private fun addOrphanItems(contents: List<MobileKitchenOrderContent>, context: ItemMappingContext) {
    for (content in contents) {
        if (!isAlreadyAdded(content, context) && shouldIncludeOrphanItem(content)) {
            addItemToContext(content, context)
        }
    }
}

private fun isAlreadyAdded(item: MobileKitchenOrderContent, context: ItemMappingContext): Boolean =
    context.addedItems.contains(item)

private fun shouldIncludeItem(item: MobileKitchenOrderContent): Boolean =
    item.itemType != 3 || item.parentId != 0

// Children of type 3 are placed after the others
private fun sortChildrenByType(children: List<MobileKitchenOrderContent>): List<MobileKitchenOrderContent> =
    children.sortedBy { if (it.itemType == 3) 1 else 0 }

private fun addItemToContext(item: MobileKitchenOrderContent, context: ItemMappingContext) {
    context.addedItems.add(item)
    context.groupedItems.add(
        SelectionItem(
            item.deepCopy(),
            context.projection.sourceIndexOf(item),
            context.groupedIndex,
            item.quantity.toInt().coerceAtLeast(1)
        )
    )
    // The index advances only when an item is actually added, so grouped indices stay contiguous
    // from 0.
    context.groupedIndex = context.groupedIndex + 1
}

@Composable
private fun OrderDialogContent(
    order: MobileKitchenOrder,
    repository: IOrdersRepository,
    ioDispatcher: CoroutineDispatcher,
    config: DialogConfiguration,
    callbacks: DialogCallbacks,
    focusState: DialogFocusState
) {
    val context = LocalContext.current
    val dimensions = responsiveDimens()

    // Selection state for each displayed item
    val itemSelectionStates = remember { mutableStateListOf<Boolean>() }

    // Keyboard navigation state
    val focusedIndex = focusState.focusedIndexFlow.collectAsState()
    // When the keyboard is disabled, both the item and button focus indices are forced to -1.
    val keyboardEnabled = KeyboardConfigManager.keyboardEnabledFlow.collectAsState()

    // Item whose details dialog is shown
    var selectedContentForDetails by remember {
        mutableStateOf<MobileKitchenOrderContent?>(
            null
        )
    }

    // Cook selection state
    var selectedCook by remember { mutableStateOf<ProductionAreaEmployee?>(null) }
    var showCookSelectionDialog by remember { mutableStateOf(false) }
    var availableCooks by remember { mutableStateOf<List<ProductionAreaEmployee>>(emptyList()) }

    // Struck items, recomputed whenever the strikethrough state changes
    val struckItemsPerOrder by StrikethroughManager.state.collectAsState()
    // Keyed on the collected strikethrough state so any strike change recomputes, even though the
    // block reads StrikethroughManager directly. Permanent keys for this order are merged with
    // every temporary key before being mapped to display keys.
    val struckItems = remember(order, struckItemsPerOrder) {
        val permanentStruckItems = StrikethroughManager.struckItemsFor(order)
        val tempStruckItems = StrikethroughManager.allStruckItemKeys()
        val allStruckItems = permanentStruckItems + tempStruckItems

        StrikethroughManager.struckKeysForDisplay(order, allStruckItems)
    }

    // Reinitialize the selection when the items or the grouping change
    LaunchedEffect(order.content, config.shouldGroupItems) {
        // Selection is rebuilt from the same inputs as itemsForDialog, so both change together
        // when content or grouping changes.
        initializeSelectedItems(
            selectedItems = itemSelectionStates,
            order = order,
            shouldGroupItems = config.shouldGroupItems
        )
    }

    // Use OfflineDataProvider to load cooks for this area
    val dataProvider = remember { OfflineDataProvider(context) }
    val scope = rememberCoroutineScope()
    // Initialize cook selection data when dialog opens
    LaunchedEffect(order.orderId) {
        // If loading fails, the error is logged and the dialog stays usable with no preselected
        // cook and an empty cook list. Keyed on orderId, so the load runs once per order, not on
        // every content change.
        try {
            val preload =
                withContext(ioDispatcher) {
                    // The load runs on the IO dispatcher. The results are written back to state on
                    // the effect's own context.
                    dataProvider.loadCooksForArea(order, repository, context)
                }
            selectedCook = preload.first
            availableCooks = preload.second
        } catch (e: Exception) {
            AppLogger.logError(
                pt.xd.xdmapi.R.string.error,
                arrayOf("Error loading cooks for area"),
                e
            )
        }
    }

    // Select-all takes struck items into account, so it is rebuilt from the current struckItems on
    // each composition.
    val handleSelectAll: () -> Unit = {
        handleSelectAllItems(
            selectedItems = itemSelectionStates,
            order = order,
            struckItemKeys = struckItems,
            onSelectAllClick = callbacks.onSelectAllClick,
            shouldGroupItems = config.shouldGroupItems
        )
    }

    // Obtain localized strings in a @Composable context
    val confirmLabel = if (config.dialogMode == 1) {
        stringResource(id = R.string.reactivate)
    } else {
        stringResource(
            id = R.string.finish
        )
    }
    val confirmContentDescription = if (config.dialogMode == 1) {
        stringResource(id = R.string.content_description_reactivate)
    } else {
        stringResource(
            id = R.string.content_description_finish
        )
    }
    val confirmIcon: ImageVector = if (config.dialogMode == 1) {
        Icons.AutoMirrored.Filled.Undo
    } else {
        Icons.Default.Done
    }

    // Responsive modal width
    val modalWidthFraction = when {
        // Wider screens get a narrower share. At 1280dp the modal takes 0.40, about 512dp. At
        // 1600dp and above it takes 0.32, about 512dp. Below 960dp it takes 0.60.
        dimensions.screenWidthDp.value >= 1600f -> 0.32f

        dimensions.screenWidthDp.value >= 1200f -> 0.40f

        dimensions.screenWidthDp.value >= 960f -> 0.48f

        else -> 0.60f

    }

    // Full-screen container with tap-outside-to-dismiss + centered container
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(interactionSource = null, indication = null, onClick = callbacks.onBackClick)
            .padding(horizontal = dimensions.paddingMedium),
        contentAlignment = Alignment.Center
    ) {
        // Modal surface: occupies a fraction of screen width, full height within padded bounds
        Surface(
            modifier = Modifier
                .fillMaxWidth(modalWidthFraction)
                .fillMaxHeight()
                .clickable(interactionSource = null, indication = null) { /* consume clicks to avoid propagating to overlay */ },
            shape = RoundedCornerShape(dimensions.cornerXLarge),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = dimensions.elevationMedium,
            tonalElevation = dimensions.elevationMedium
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Header with order number and completion status as badge
                OrderDialogHeader(
                    order = order,
                    layout = config.layout,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = dimensions.paddingMedium,
                            vertical = dimensions.paddingXSmall
                        )
                )

                // Cook selection button (hidden for view type 5)
                if (config.currentViewType != 5) {
                    // Not shown for view type 5.
                    CookSelectionButton(
                        selectedCook = selectedCook,
                        onCookClick = { showCookSelectionDialog = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = dimensions.paddingMedium,
                                vertical = dimensions.paddingSmall
                            )
                    )
                }

                // Items shown in the dialog, grouped when the configuration asks for it
                val itemsForDialog =
                    remember(
                        order.content,
                        config.shouldGroupItems
                    ) {

                        // Items are regrouped only when the content or the grouping flag changes.
                        getItemsForLayout(
                            order,
                            shouldGroupItems = config.shouldGroupItems
                        )
                    }

                // This is the same snapshot list, handed to the items list, whose rows update it.
                val selectionStates: MutableList<Boolean> = itemSelectionStates
                // Tapping an item only opens its details dialog. No strikethrough is applied here.
                val onStrikeChange: (MobileKitchenOrderContent) -> Unit = { item ->
                    // Open item details dialog
                    selectedContentForDetails = item
                }
                // Focused item index, or -1 when the focus is not on an item
                val focusedIndexValue =
                    if (keyboardEnabled.value) {
                        // Any focus index outside the item range (a button, or a stale index after
                        // the list shrinks) becomes -1, so no item shows focus. With 5 items, an
                        // index of 6 gives -1 here.
                        focusedIndex.value.takeIf { it >= 0 && it < itemsForDialog.size } ?: -1
                    } else {
                        -1
                    }
                // Items list - takes most of the space with fixed width columns
                OrderDialogItemsList(
                    order = order,
                    items = itemsForDialog,
                    selectedItems = selectionStates,
                    struckItemKeys = struckItems,
                    onInfoClick = onStrikeChange,
                    config = config,
                    focusedItemIndex = focusedIndexValue,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = dimensions.paddingSmall)
                )

                // Compute enablement for step controls based on order state
                val orderIsPartiallySelected =
                    config.allowStepControls && config.dialogMode != 1 && order.status != 2 &&
                        !order.isCancellationOrder()
                // Confirm enabled only if at least one item is selected
                val isConfirmEnabled = itemSelectionStates.any { it }
                // Mode 1 is reactivate mode. It swaps the confirm label and icon and drops the
                // select-all binding.
                val isReactivateMode = config.dialogMode == 1

                // The order of this list (back, step back, step forward, select all, confirm) is
                // what the button focus index counts through. With 5 items and a focus index of 6,
                // the button focus index is 6 - 5 = 1, which is step back when that button is
                // present. Entries are added under the same conditions used for the step callbacks
                // passed to OrderDialogButtons.
                val buttonBindings = remember(
                    orderIsPartiallySelected,
                    isReactivateMode,
                    isConfirmEnabled,
                    callbacks,
                    handleSelectAll
                ) {
                    buildList {
                        // Back: always active
                        add(DialogButtonBinding(enabled = true, action = callbacks.onBackClick))
                        // Step control arrows only when step controls apply
                        if (orderIsPartiallySelected && callbacks.onStepBackClick != null) {
                            // Step controls apply only when allowed, outside reactivate mode, with
                            // order status other than 2 and not a cancellation order. A null
                            // callback also leaves its entry out.
                            add(
                                DialogButtonBinding(
                                    enabled = true,
                                    action = { callbacks.onStepBackClick?.invoke(itemSelectionStates) }
                                )
                            )
                        }
                        if (orderIsPartiallySelected && callbacks.onStepForwardClick != null) {
                            add(
                                DialogButtonBinding(
                                    enabled = true,
                                    action = { callbacks.onStepForwardClick?.invoke(itemSelectionStates) }
                                )
                            )
                        }
                        if (!isReactivateMode) {
                            // Select All is hidden in reactivate mode
                            add(DialogButtonBinding(enabled = true, action = handleSelectAll))
                        }
                        add(
                            DialogButtonBinding(
                                enabled = isConfirmEnabled,
                                action = { callbacks.onConfirmClick(itemSelectionStates) }
                            )
                        )
                    }
                }

                // Keep keyboard navigation targets in sync with the items and buttons
                LaunchedEffect(itemsForDialog, buttonBindings, config) {
                    // Focus navigation treats the items followed by the buttons as one index
                    // range. This reruns whenever the items, bindings or config change.
                    publishItemStructure(
                        focusState = focusState,
                        items = itemsForDialog,
                        buttons = buttonBindings,
                        selectedItems = itemSelectionStates,
                        order = order,
                        config = config,
                        struckItemKeys = struckItems
                    )
                }

                // Focused button index, counted after the items, or -1 when no button is focused
                val buttonFocusedIndex =
                    if (keyboardEnabled.value) {
                        (focusedIndex.value - itemsForDialog.size)
                            .takeIf { it >= 0 && it < buttonBindings.size } ?: -1
                    } else {
                        -1
                    }

                // Bottom button bar with responsive button arrangement
                val selectAllOnClick: () -> Unit = handleSelectAll
                // Like the bindings, this passes the live selection list to the confirm callback.
                val confirmSelectionOnClick: () -> Unit = { callbacks.onConfirmClick(itemSelectionStates) }

                OrderDialogButtons(
                    onBackClick = callbacks.onBackClick,
                    onSelectAllClick = selectAllOnClick,
                    onConfirmClick = confirmSelectionOnClick,
                    confirmConfig = ConfirmButtonConfig(
                        label = confirmLabel,
                        contentDescription = confirmContentDescription,
                        icon = confirmIcon
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = dimensions.paddingMedium,
                            vertical = dimensions.paddingSmall
                        ),
                    hasSelectedItems = isConfirmEnabled,
                    isRestoreMode = isReactivateMode,
                    onStepBackClick = if (orderIsPartiallySelected) {
                        // When step controls don't apply, null is passed, matching the bindings
                        // list above.
                        callbacks.onStepBackClick?.let { cb ->
                            { cb(itemSelectionStates) }
                        }
                    } else {
                        null
                    },
                    onStepForwardClick = if (orderIsPartiallySelected) {
                        callbacks.onStepForwardClick?.let { cb ->
                            { cb(itemSelectionStates) }
                        }
                    } else {
                        null
                    },
                    focusedButtonIndex = buttonFocusedIndex
                )
            }
        }

        // Show item details dialog when an item is selected
        selectedContentForDetails?.let { content ->
            ItemDetailsDialog(
                content = content,
                onDismiss = { selectedContentForDetails = null },
                itemId = content.itemKeyId
            )
        }

        // Show cook selection dialog when button is clicked
        if (showCookSelectionDialog) {
            CookSelectionDialog(
                cooks = availableCooks,
                onCookSelected = { cook ->
                    selectedCook = cook
                    // Update responsible cook for all items in the order
                    order.content?.forEach { content ->
                        content.responsibleCookId = cook.employeeId
                        content.responsibleCookName = cook.employeeName
                    }

                    // Save in background
                    scope.launch {
                        withContext(ioDispatcher) {
                            // Only the repository save runs in the background. Errors from
                            // updateOrderCook are not caught here.
                            updateOrderCook(order, repository, cook)
                        }
                    }

                    showCookSelectionDialog = false
                },
                onDismiss = { showCookSelectionDialog = false }
            )
        }
    }
}

@Composable
private fun OrderDialogHeader(
    order: MobileKitchenOrder,
    layout: Int,
    modifier: Modifier = Modifier
) {
    val dimens = responsiveDimens()
    val background = MaterialTheme.colorScheme.background
    // Pick black or white text depending on the perceived brightness of the background
    val luminance = background.red * 0.299 + background.green * 0.587 + background.blue * 0.114
    val textColor = if (luminance > 0.5) Color.Black else Color.White

    Column(modifier = modifier) {
        val title = OrderLayoutConstants.Header.getTitle(LocalContext.current, layout, order)
        Text(
            text = title ?: "",
            modifier = Modifier.padding(bottom = dimens.paddingXSmall),
            color = textColor,
            fontSize = dimens.textXXLarge,
            fontWeight = FontWeight.Bold
        )

        val firstTableNomenclature = OrderLayoutConstants.Header.getTableNomenclature(
            MobileKitchenOrder.TableNomenclatureOptions.FIRST,
            order
        )
        // Each table line is left out when it is null or empty, so no blank gap remains.
        if (!firstTableNomenclature.isNullOrEmpty()) {
            Text(
                text = firstTableNomenclature,
                modifier = Modifier.padding(bottom = dimens.paddingXSmall),
                color = textColor,
                fontSize = dimens.textXXLarge
            )
        }

        val secondTableNomenclature = OrderLayoutConstants.Header.getTableNomenclature(
            MobileKitchenOrder.TableNomenclatureOptions.SECOND,
            order
        )
        if (!secondTableNomenclature.isNullOrEmpty()) {
            Text(
                text = secondTableNomenclature,
                modifier = Modifier.padding(bottom = dimens.paddingXSmall),
                color = textColor,
                fontSize = dimens.textXXLarge
            )
        }

        val subtitle = OrderLayoutConstants.Header.getSubtitle(LocalContext.current, layout, order, null, true)
        Text(
            text = subtitle,
            modifier = Modifier.padding(bottom = dimens.paddingXSmall),
            color = textColor,
            fontSize = dimens.textLarge
        )

        // The sub-subtitle is shown only for layout 0.
        if (layout == 0) {
            val subSubtitle = OrderLayoutConstants.Header.getSubSubtitle(LocalContext.current, layout, order)
            Text(
                text = subSubtitle,
                modifier = Modifier.padding(bottom = dimens.paddingXSmall),
                color = textColor,
                fontSize = dimens.textLarge
            )
        }
    }
}

/**
 * Draws one selectable order row with its styled text, status icons and optional info button.
 */
@Composable
internal fun OrderDialogItem(
    content: MobileKitchenOrderContent,
    isSelected: Boolean,
    onSelectionChanged: (Boolean) -> Unit,
    config: OrderDialogItemConfig,
    modifier: Modifier = Modifier,
    articleProductTypeId: Int? = null,
    onInfoClick: (() -> Unit)? = null,
    isFocused: Boolean = false,
) {
    val dimens = responsiveDimens()

    // Get item colors
    val colors = calculateItemColors()

    // Format the item text
    val baseItemText = getItemName(content)
    val itemText = formatItemText(baseItemText, content)

    // Determine if it's a child item for special formatting
    val isChild = content.parentId != 0

    // Base text styling
    val baseTextWeight = if (isChild) FontWeight.Normal else FontWeight.Medium
    val baseFontStyle = if (isChild) FontStyle.Italic else FontStyle.Normal
    // The style is resolved from the raw name, not the formatted text, so formatting cannot change
    // which style matches.
    val modifierStyle = rememberResolvedModifierStyle(
        text = baseItemText,
        articleProductTypeId = articleProductTypeId,
        defaultFontWeight = baseTextWeight,
        defaultFontStyle = baseFontStyle,
    )
    // Child rows are indented by paddingXLarge + paddingMedium so they sit visibly under their
    // parent.
    val textPaddingStart = if (isChild) dimens.paddingXLarge + dimens.paddingMedium else 0.dp
    val direModeAnulatedColor = AppTheme.colors.cancellationColor
    val itemTextColor = when {
        // Struck items take highest priority and are dimmed, so they supersede any modifier highlighting.
        config.isStruck -> colors.textColor.copy(alpha = 0.55f)
        // Cancellation color comes before any modifier color or table-addition highlight, so a
        // cancelled line always reads as cancelled unless it is also struck.
        config.isDirectModeAnulated -> direModeAnulatedColor
        // Modifier styling drives the text color when it resolves one.
        modifierStyle?.color != null -> modifierStyle.color
        config.isTableAddition -> tableAdditionHighlightColor()
        else -> colors.textColor
    }
    // Modifier font weight/style override the base styling when present.
    val resolvedWeight = modifierStyle?.fontWeight ?: baseTextWeight
    val resolvedStyle = modifierStyle?.fontStyle ?: baseFontStyle
    val shape = RoundedCornerShape(dimens.cornerSmall)
    // Clipping comes first so the focus border and the unshaped surface background stay inside the
    // rounded corners.
    val cardModifier = modifier
        .fillMaxWidth()
        .clip(shape)
        .let { m ->
            if (isFocused) m.border(BorderStroke(dimens.size(3f), Palette.orange500), RoundedCornerShape(dimens.cornerSmall)) else m
        }
        .let { m ->
            when {
                // The tint is drawn before the surface background further down the chain, so the
                // surface at 0.92 alpha sits over it and only a faint tint shows.
                config.isDirectModeAnulated -> m
                    .testTag("direct_mode_anulated_item")
                    .background(direModeAnulatedColor.copy(alpha = 0.18f), shape)
                // Transferred items get only a test tag, with no background change, unlike
                // cancelled ones.
                config.isDirectModeTransferred -> m.testTag("direct_mode_transferred_item")
                else -> m
            }
        }
        .background(
            MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        )

    // Remember the click handler to avoid recreating it on every recomposition
    val clickHandler = remember(config, onSelectionChanged, isSelected) {
        {
            // The handler is re-remembered when isSelected changes, so it always sends the
            // negation of the current state. The check keeps it a no-op if it is ever invoked with
            // selection disabled.
            if (config.selectionEnabled) {
                onSelectionChanged(!isSelected)
            }
        }
    }

    // Row layout with checkbox and text
    Row(
        modifier = cardModifier
            .clickable(enabled = config.selectionEnabled, onClick = clickHandler)
            .padding(horizontal = dimens.paddingSmall, vertical = dimens.paddingXSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only show checkbox when selection is enabled
        if (config.selectionEnabled) {
            OrderDialogCheckbox(
                isSelected,
                onSelectionChanged,
                colors.checkboxUncheckedColor,
            )
            Spacer(modifier = Modifier.width(dimens.paddingXSmall))
        }
        // With no modifier style, the size multiplier is 1, so the text keeps its normal size.
        OrderDialogItemText(
            itemText,
            itemTextColor,
            isChild,
            config.isStruck,
            Modifier
                .weight(1f)
                .padding(start = textPaddingStart),
            resolvedWeight,
            resolvedStyle,
            modifierStyle?.fontSizeMultiplier ?: 1f,
        )
        // Direct Mode status icon
        when {
            // Cancelled is checked before transferred, so an item flagged both ways shows only the
            // close icon.
            config.isDirectModeAnulated -> {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(dimens.iconSmall),
                    tint = direModeAnulatedColor,
                )
            }
            config.isDirectModeTransferred -> {
                Icon(
                    painter = painterResource(R.drawable.ic_direct_mode_transfer),
                    contentDescription = null,
                    modifier = Modifier.size(dimens.iconSmall),
                    tint = AppTheme.colors.transferColor,
                )
            }
        }
        // Optional info button
        if (onInfoClick != null) {
            Spacer(modifier = Modifier.width(dimens.paddingXSmall))
            // The button's touch area uses iconLarge while the icon inside stays at iconSmall.
            IconButton(
                onClick = onInfoClick,
                modifier = Modifier.size(dimens.iconLarge),
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = stringResource(R.string.item_details),
                    modifier = Modifier.size(dimens.iconSmall),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

// Row of action buttons at the bottom of the order dialog: back, optional step back
// and forward, select all and confirm.
@Composable
private fun OrderDialogButtons(
    onBackClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onConfirmClick: () -> Unit,
    confirmConfig: ConfirmButtonConfig,
    modifier: Modifier = Modifier,
    hasSelectedItems: Boolean = false,
    isRestoreMode: Boolean = false,
    onStepBackClick: (() -> Unit)? = null,
    onStepForwardClick: (() -> Unit)? = null,
    focusedButtonIndex: Int = -1  // -1 = no focus, 0 = first button, etc.
) {
    val dimens = responsiveDimens()

    // Every button has weight 1f, so the visible buttons always split the bar's width equally,
    // whatever their number.
    Row(
        modifier = modifier
            .height(dimens.size(72f))
            .clip(RoundedCornerShape(dimens.cornerMedium))
            .background(Color(0xFF1976D2)),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Counts only the buttons actually shown, so focusedButtonIndex is a position among
        // visible buttons. Each post-increment compares first and then advances. Confirm takes the
        // final count without advancing because it is always last. For example, with no step
        // buttons and not in restore mode, back is 0, select all is 1 and confirm is 2. With both
        // step buttons in restore mode, confirm is 3.
        var buttonIndex = 0
        
        // Back button
        DialogActionButton(
            modifier = Modifier.weight(1f),
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
            label = stringResource(R.string.back),
            onClick = onBackClick,
            isFocused = focusedButtonIndex == buttonIndex++
        )

        // Step back button (if available)
        if (onStepBackClick != null) {
            // Advances the index only when this button is rendered, so every later button shifts
            // by one when it is absent.
            DialogActionButton(
                modifier = Modifier.weight(1f),
                icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.content_description_previous_step),
                label = stringResource(R.string.previous_step),
                onClick = onStepBackClick,
                isFocused = focusedButtonIndex == buttonIndex++
            )
        }

        // Step forward button (if available)
        if (onStepForwardClick != null) {
            DialogActionButton(
                modifier = Modifier.weight(1f),
                icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = stringResource(R.string.content_description_next_step),
                label = stringResource(R.string.next_step),
                onClick = onStepForwardClick,
                isFocused = focusedButtonIndex == buttonIndex++
            )
        }

        // Select All button (only in non-restore mode)
        if (!isRestoreMode) {
            // Skipped in restore mode, which lowers confirm's index by one.
            DialogActionButton(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.CheckCircle,
                contentDescription = stringResource(R.string.content_description_select_all),
                label = stringResource(R.string.selectall),
                onClick = onSelectAllClick,
                isFocused = focusedButtonIndex == buttonIndex++
            )
        }

        // Confirm button, enabled only when items are selected
        DialogActionButton(
            modifier = Modifier.weight(1f),
            icon = confirmConfig.icon,
            contentDescription = confirmConfig.contentDescription,
            label = confirmConfig.label,
            onClick = onConfirmClick,
            enabled = hasSelectedItems,
            isFocused = focusedButtonIndex == buttonIndex
        )
    }
}

// region Private Composables - UI Elements

@Composable
private fun DialogActionButton(
    modifier: Modifier,
    icon: ImageVector,
    contentDescription: String,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    isFocused: Boolean = false
) {
    val dimens = responsiveDimens()
    // Icon and label both use this color, so a disabled button greys out as a whole.
    val primaryTextColor = if (enabled) Color.White else Color.Gray

    // Apply focus indicator border if this button is focused
    val buttonModifier = if (isFocused) {
        modifier
            .border(
                BorderStroke(dimens.size(3f), Palette.orange500),
                RoundedCornerShape(dimens.cornerSmall)
            )
            .fillMaxHeight()
    } else {
        modifier.fillMaxHeight()
    }

    Column(
        modifier = buttonModifier.clickable(
            enabled = enabled,
            onClick = { if (enabled) onClick() }
        ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(dimens.iconMedium),
            tint = primaryTextColor
        )

        Spacer(modifier = Modifier.height(dimens.paddingXSmall))

        // Line height is 1.1 times the font size (10sp text gives 11sp lines), keeping two-line
        // labels compact.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = dimens.paddingSmall),
            color = primaryTextColor,
            fontSize = dimens.textXSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = dimens.textXSmall * 1.1f,
            maxLines = 2
        )
    }
}
// endregion

// region Private Data Classes and Helper Functions

/**
 * Initializes selection state for all items with a simple boolean list
 */
fun initializeSelectedItems(
    selectedItems: MutableList<Boolean>,
    order: MobileKitchenOrder,
    shouldGroupItems: Boolean = true
) {
    // Cleared first so the list length always equals the item count for this layout, even when it
    // is reused after a mode change.
    selectedItems.clear()

    // Get items for the current layout
    val itemsForLayout = getItemsForLayout(order, shouldGroupItems)
    itemsForLayout.forEach { _ ->
        selectedItems.add(false) // Start with no items selected
    }
}

/**
 * Handles the select/deselect all items logic
 */
private fun handleSelectAllItems(
    selectedItems: MutableList<Boolean>,
    order: MobileKitchenOrder,
    struckItemKeys: Set<String> = emptySet(),
    onSelectAllClick: (List<Boolean>) -> Unit,
    shouldGroupItems: Boolean = true
) {
    // Rebuilt from the current layout so each index matches the item at the same position in
    // getItemsForLayout; grouped and expanded modes give different lists.
    val itemsForLayout = getItemsForLayout(order, shouldGroupItems)

    selectedItems.clear()
    // Struck-through items stay unselected, so "select all" only picks items still pending.
    itemsForLayout.forEach { item ->
        selectedItems.add(!struckItemKeys.contains(StrikethroughManager.itemKey(item.content)))
    }
    // The caller gets the same list instance that was just filled, not a copy.
    onSelectAllClick(selectedItems)
}

/**
 * Gets the appropriate items list based on layout mode
 */
fun getItemsForLayout(order: MobileKitchenOrder, shouldGroupItems: Boolean = true): List<SelectionItem> {
    // Selection indices built with one mode are not valid for the other, so callers must pass the
    // same shouldGroupItems flag everywhere.
    return if (shouldGroupItems) createGroupedItemsMapping(order) else createExpandedItemsMapping(order)
}
// endregion

@Composable
private fun OrderDialogItemsList(
    order: MobileKitchenOrder,
    items: List<SelectionItem>,
    selectedItems: MutableList<Boolean>,
    struckItemKeys: Set<String>,
    onInfoClick: (MobileKitchenOrderContent) -> Unit,
    config: DialogConfiguration,
    focusedItemIndex: Int,
    modifier: Modifier = Modifier
) {
    val isTransferOrder = order.isCancellationOrder()
    // Status 2: pedido concluído
    val isCompleted = order.status == 2
    // Rows of completed or cancellation orders are rendered disabled.
    val isDirectModeInteractionEnabled = !isCompleted && !isTransferOrder
    val directBadgeKey = buildDirectModeBadgeKey(order.orderId, order.tableNumber, order.content)
    val rawAnulatedKeysByTable = rememberDirectAnulatedItemKeys()
    val rawTransferredKeysByTable = rememberDirectTransferredItemKeys()
    val anulatedKeysForTable = rawAnulatedKeysByTable[directBadgeKey].orEmpty()
    val transferredKeysForTable = rawTransferredKeysByTable[directBadgeKey].orEmpty()
    // Index de fichas granulado — ver [rememberArticleAttributesIndex].
    val attributesIndex = rememberArticleAttributesIndex(order.content)
    val itemContent = orderDialogItemsListItem(
        items = items,
        focusedItemIndex = focusedItemIndex,
        articleAttributesIndex = attributesIndex,
        selectedItems = selectedItems,
        selectionEnabled = isDirectModeInteractionEnabled,
        struckItemKeys = struckItemKeys,
        anulatedKeysForCard = anulatedKeysForTable,
        transferredKeysForCard = transferredKeysForTable,
        dialogConfig = config,
        order = order,
        onInfoClick = onInfoClick
    )

    LazyColumn(
        modifier = modifier.padding(vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Compose requires keys to be unique, so two items sharing a uniqueIndex would fail at
        // runtime.
        items(
            count = items.size,
            key = { index -> items[index].uniqueIndex },
            itemContent = itemContent
        )
    }
}

/**
 * Atualiza a seleção de um item e propaga-a aos filhos e complementos relacionados.
 */
internal fun updateItemSelection(
    selectedItems: MutableList<Boolean>,
    order: MobileKitchenOrder,
    uniqueIndex: Int,
    isSelected: Boolean,
    checkAllChildren: Boolean,
    handleComplementsIndependently: Boolean,
    struckItemKeys: Set<String> = emptySet(),
    shouldGroupItems: Boolean = true
) {
    // An index beyond the list is ignored and nothing is written.
    if (uniqueIndex >= selectedItems.size) return
    
    // The item's own flag is written before any early return, so completed, cancellation, unlisted
    // and struck items still toggle themselves; only propagation is skipped.
    selectedItems[uniqueIndex] = isSelected
    
    // Pedidos concluídos (status 2) ou de cancelamento não propagam a seleção
    if (order.status == 2 || order.isCancellationOrder()) return

    val itemsForLayout = getItemsForLayout(order, shouldGroupItems)
    
    val selectionItem = itemsForLayout.firstOrNull { it.uniqueIndex == uniqueIndex } ?: return
    val item = selectionItem.content
    
    if (StrikethroughManager.itemKey(item) in struckItemKeys) return
    
    val isComplement = isComplementItem(item)
    
    if (!isComplement) {
        if (checkAllChildren) {
            // Descendants are matched by parentId alone, at every depth, while the complement
            // propagation below also requires the same parentOrder.
            propagateSelectionToAllDescendants(
                selectedItems = selectedItems,
                itemsForLayout = itemsForLayout,
                parentId = item.id,
                isSelected = isSelected,
                struckItemKeys = struckItemKeys
            )
        }
        if (!handleComplementsIndependently) {
            propagateSelectionToChildren(
                selectedItems = selectedItems,
                itemsForLayout = itemsForLayout,
                parentContent = item,
                isSelected = isSelected,
                includeOnlyComplements = true,
                struckItemKeys = struckItemKeys
            )
        }
        return
    }
    
    // With complements handled independently, a complement changes only its own flag.
    if (!handleComplementsIndependently) {
        syncComplementGroupSelection(
            selectedItems = selectedItems,
            itemsForLayout = itemsForLayout,
            currentContent = item,
            isSelected = isSelected,
            struckItemKeys = struckItemKeys
        )
        
        // Propagate to children if this complement acts as parent
        propagateSelectionToChildren(
            selectedItems = selectedItems,
            itemsForLayout = itemsForLayout,
            parentContent = item,
            isSelected = isSelected,
            includeOnlyComplements = false,
            struckItemKeys = struckItemKeys
        )
    }
}

private fun propagateSelectionToAllDescendants(
    selectedItems: MutableList<Boolean>,
    itemsForLayout: List<SelectionItem>,
    parentId: Int,
    isSelected: Boolean,
    struckItemKeys: Set<String>
) {
    itemsForLayout.forEach { item ->
        val idx = item.uniqueIndex
        val content = item.content
        if (content.parentId == parentId && idx < selectedItems.size) {
            if (StrikethroughManager.itemKey(content) !in struckItemKeys) {
                selectedItems[idx] = isSelected
            }
            // Recursion continues through struck children, so their own descendants are still
            // updated even though the struck child keeps its state.
            propagateSelectionToAllDescendants(
                selectedItems = selectedItems,
                itemsForLayout = itemsForLayout,
                parentId = content.id,
                isSelected = isSelected,
                struckItemKeys = struckItemKeys
            )
        }
    }
}

private fun propagateSelectionToChildren(
    selectedItems: MutableList<Boolean>,
    itemsForLayout: List<SelectionItem>,
    parentContent: MobileKitchenOrderContent,
    isSelected: Boolean,
    includeOnlyComplements: Boolean,
    struckItemKeys: Set<String>
) {
    val parentId = parentContent.id
    val parentOrder = parentContent.parentOrder
    itemsForLayout.forEach { item ->
        val idx = item.uniqueIndex
        val content = item.content
        val sameParent = content.parentId == parentId && content.parentOrder == parentOrder
        val shouldUpdate = if (includeOnlyComplements) {
            sameParent && isComplementItem(content)
        } else {
            sameParent
        }
        if (shouldUpdate && idx < selectedItems.size) {
            if (StrikethroughManager.itemKey(content) !in struckItemKeys) {
                selectedItems[idx] = isSelected
            }
        }
    }
}

/**
 * Sincroniza seleção com outros complementos do mesmo grupo e com o próprio pai
 */
private fun syncComplementGroupSelection(
    selectedItems: MutableList<Boolean>,
    itemsForLayout: List<SelectionItem>,
    currentContent: MobileKitchenOrderContent,
    isSelected: Boolean,
    struckItemKeys: Set<String>
) {
    val parentId = currentContent.parentId
    // A top-level item (parentId 0) has no group to sync.
    if (parentId == 0) return
    
    val parentOrder = currentContent.parentOrder
    itemsForLayout.forEach { item ->
        val idx = item.uniqueIndex
        if (idx >= selectedItems.size) {
            return@forEach
        }
        val sibling = item.content
        val isSameGroup = sibling.parentId == parentId && sibling.parentOrder == parentOrder
        // The parent is included, so selecting one complement selects its parent, and deselecting
        // it deselects the parent too.
        val isParentItself = sibling.id == parentId && sibling.parentOrder == parentOrder
        
        if ((isSameGroup || isParentItself) && StrikethroughManager.itemKey(sibling) !in struckItemKeys) {
            selectedItems[idx] = isSelected
        }
    }
}

/**
 * An item with parentId 0 is never a complement, whatever its itemType.
 */
private fun isComplementItem(content: MobileKitchenOrderContent): Boolean {
    return content.parentId != 0 && MobileItem.isComplement(content.itemType)
}

/**
 * Constrói o resultado da seleção a partir dos estados atuais.
 *
 * Itens já barrados são excluídos das contagens antes de `processContentSelection` e devolvidos à parte.
 */
fun buildSelectionResult(
    selectedItems: List<Boolean>,
    order: MobileKitchenOrder,
    initiallyStruckKeys: Set<String> = emptySet(),
    shouldGroupItems: Boolean = true
): SelectionResult {

    val itemsForLayout = getItemsForLayout(order, shouldGroupItems)
    // Struck items are collected from the unfiltered selection; the counts below use the filtered
    // one.
    val slashThroughItems = calculateSelectedStruckItems(
        selectedItems = selectedItems,
        expandedItems = itemsForLayout,
        initiallyStruckKeys = initiallyStruckKeys
    )
    val effectiveSelection = withoutStruckSelections(
        selectedItems = selectedItems,
        expandedItems = itemsForLayout,
        initiallyStruckKeys = initiallyStruckKeys
    )
    val selectedCounts = calculateSelectedCounts(effectiveSelection, itemsForLayout)

    // A null content list is treated as empty.
    val originalContent = order.content ?: emptyList()

    // These indices point into order.content, not into the layout list.
    val childrenByParent = buildChildrenByParentMap(originalContent)

    val parentIdsFullySelected = identifyFullySelectedParents(
        originalContent,
        selectedCounts,
        childrenByParent
    )

    val (items, isOrderQuote) = processContentSelection(
        originalContent,
        selectedCounts,
        parentIdsFullySelected
    )

    val orderMarkedForCancel = normalizeSelection(items)
    return SelectionResult(
        items = orderMarkedForCancel,
        isFullCompletion = isOrderQuote,
        struckItemsToRestore = slashThroughItems
    )
}

/**
 * Itens já barrados selecionados pelo utilizador, sem repetir a mesma chave.
 */
private fun calculateSelectedStruckItems(
    selectedItems: List<Boolean>,
    expandedItems: List<SelectionItem>,
    initiallyStruckKeys: Set<String>
): ArrayList<MobileKitchenOrderContent> {
    val struckItems = ArrayList<MobileKitchenOrderContent>()
    val seen = mutableSetOf<String>()

    // Here selectedItems is read by position in the layout list.
    expandedItems.forEachIndexed { index, selectionItem ->
        val isSelected = selectedItems.getOrNull(index) == true
        val key = StrikethroughManager.itemKey(selectionItem.content)
        // seen.add returns false for a repeated key, so each struck key yields at most one entry.
        if (isSelected && key in initiallyStruckKeys && seen.add(key)) {
            struckItems.add(selectionItem.content.deepCopy())
        }
    }
    return struckItems
}

/**
 * Remove da matemática de complementos os itens já barrados para não contarem como novos extras.
 */
private fun withoutStruckSelections(
    selectedItems: List<Boolean>,
    expandedItems: List<SelectionItem>,
    initiallyStruckKeys: Set<String>
): List<Boolean> {
    // With no struck keys, the same list instance is returned unchanged.
    if (initiallyStruckKeys.isEmpty()) return selectedItems
    return selectedItems.mapIndexed { index, isSelected ->
        val content = expandedItems.getOrNull(index)?.content ?: return@mapIndexed isSelected
        val key = StrikethroughManager.itemKey(content)
        isSelected && key !in initiallyStruckKeys
    }
}

/**
 * Mapa de id do pai → lista de índices dos filhos (itens com parentId != 0) em [contents].
 * Pais sem filhos não aparecem como chaves no mapa.
 */
private fun buildChildrenByParentMap(
    contents: List<MobileKitchenOrderContent>,
): Map<Int, List<Int>> {
    val map = mutableMapOf<Int, MutableList<Int>>()
    contents.forEachIndexed { index, item ->
        if (item.parentId != 0) {
            // For contents [A(id 1, parent 0), B(parent 1), C(parent 1)], the map is {1: [1, 2]},
            // mapping parent id to positions in contents.
            map.getOrPut(item.parentId) { mutableListOf() }.add(index)
        }
    }
    return map
}

/**
 * Identifies parent IDs that should be added in consolidated form.
 */
private fun identifyFullySelectedParents(
    contents: List<MobileKitchenOrderContent>,
    selectedCounts: Map<Int, Int>,
    childrenByParent: Map<Int, List<Int>>
): Set<Int> {
    // Only top-level rows whose id occurs once can be consolidated, since selectedCounts is keyed
    // by list index and a repeated id would not name one row.
    return contents
        .filter { it.quantity > 0 && it.parentId == 0 && it.id != 0 }
        .groupingBy { it.id }
        .eachCount()
        .filter { it.value == 1 }
        .keys
        .filter { parentId ->
            contents.indices.any { i ->
                contents[i].id == parentId &&
                (isParentFullySelected(contents[i], i, selectedCounts) ||
                 areAllChildrenFullySelected(contents[i].id, childrenByParent, contents, selectedCounts))
            }
        }
        .toSet()
}

private fun isParentFullySelected(
    content: MobileKitchenOrderContent,
    index: Int,
    selectedCounts: Map<Int, Int>
): Boolean {
    // toInt truncates, so a quantity of 2.5 compares as 2.
    val totalQuantity = content.quantity.toInt()
    return totalQuantity > 0 && (selectedCounts[index] ?: 0) == totalQuantity
}

private fun areAllChildrenFullySelected(
    parentId: Int,
    childrenByParent: Map<Int, List<Int>>,
    contents: List<MobileKitchenOrderContent>,
    selectedCounts: Map<Int, Int>
): Boolean {
    // Rows with zero or negative quantity are ignored here, so a parent whose only descendants are
    // such rows is not consolidated this way.
    val allIndices = getAllDescendantIndices(parentId, childrenByParent, contents)
        .filter { contents[it].quantity > 0 }

    return allIndices.isNotEmpty() && allIndices.all { idx ->
        contents[idx].quantity.toInt() == (selectedCounts[idx] ?: 0)
    }
}

private fun getAllDescendantIndices(
    parentId: Int,
    childrenByParent: Map<Int, List<Int>>,
    contents: List<MobileKitchenOrderContent>,
    result: MutableSet<Int> = mutableSetOf()
): MutableSet<Int> {
    childrenByParent[parentId]?.forEach { childIndex ->
        result.add(childIndex)
        // childrenByParent maps a parent id to child list indices, so recursion continues by the
        // child's id; the result set is shared by every call.
        getAllDescendantIndices(contents[childIndex].id, childrenByParent, contents, result)
    }
    return result
}

private fun processContentSelection(
    contents: List<MobileKitchenOrderContent>,
    selectedCounts: Map<Int, Int>,
    fullySelectedParentIds: Set<Int>
): Pair<ArrayList<MobileKitchenOrderContent>, Boolean> {
    val resultItems = ArrayList<MobileKitchenOrderContent>()
    var partial = false

    contents.forEachIndexed { index, content ->
        val selected = selectedCounts[index] ?: 0
        val totalQuantity = content.quantity.toInt()

        // Descendants of a consolidated parent are dropped because the parent's copy already
        // stands for them.
        if (shouldSkipChildOfFullySelectedParent(content, fullySelectedParentIds, contents)) {
            return@forEachIndexed
        }

        when {
            shouldAddConsolidatedParent(content, fullySelectedParentIds) -> {
                resultItems.add(content.deepCopy())
            }
            // The result is false for a partial pick and for an unpicked positive row; either one
            // makes the whole selection partial.
            !addContentIfSelected(resultItems, content, selected, totalQuantity) ||
                (selected == 0 && totalQuantity > 0) -> {
                partial = true
            }
        }
    }

    // The flag is true only when nothing was partial, every row is covered and at least one item
    // was produced.
    return Pair(
        resultItems,
        !partial && areAllItemsFullySelected(contents, selectedCounts, fullySelectedParentIds) && resultItems.isNotEmpty()
    )
}

private fun areAllItemsFullySelected(
    contents: List<MobileKitchenOrderContent>,
    selectedCounts: Map<Int, Int>,
    fullySelectedParentIds: Set<Int>
): Boolean {
    return contents.indices.all { index ->
        isItemFullySelected(contents[index], selectedCounts[index] ?: 0, fullySelectedParentIds, contents)
    }
}

private fun isItemFullySelected(
    content: MobileKitchenOrderContent,
    selectedCount: Int,
    fullySelectedParentIds: Set<Int>,
    contents: List<MobileKitchenOrderContent>
): Boolean {
    val totalQuantity = content.quantity.toInt()
    // Rows with zero or negative quantity never block a full selection.
    return totalQuantity <= 0 ||
           (content.parentId != 0 && hasAncestorInSet(content, fullySelectedParentIds, contents)) ||
           (content.parentId == 0 && content.id in fullySelectedParentIds) ||
           (selectedCount == totalQuantity && totalQuantity > 0)
}

private fun shouldSkipChildOfFullySelectedParent(
    content: MobileKitchenOrderContent,
    fullySelectedParentIds: Set<Int>,
    contents: List<MobileKitchenOrderContent>
): Boolean {
    return content.parentId != 0 && hasAncestorInSet(content, fullySelectedParentIds, contents)
}

/**
 * Checks if any ancestor of the given content is in the specified set of parent IDs.
 */
private fun hasAncestorInSet(
    content: MobileKitchenOrderContent,
    ancestorIds: Set<Int>,
    contents: List<MobileKitchenOrderContent>
): Boolean {
    var currentParentId = content.parentId

    while (currentParentId != 0) {
        if (currentParentId in ancestorIds) {
            return true
        }
        // A parent id absent from the list ends the walk as if it were top level.
        currentParentId = contents.firstOrNull { it.id == currentParentId }?.parentId ?: 0
    }

    return false
}

private fun shouldAddConsolidatedParent(
    content: MobileKitchenOrderContent,
    fullySelectedParentIds: Set<Int>
): Boolean {
    return content.quantity > 0 &&
           content.parentId == 0 &&
           content.id in fullySelectedParentIds
}

private fun addContentIfSelected(
    resultItems: ArrayList<MobileKitchenOrderContent>,
    content: MobileKitchenOrderContent,
    selectedCount: Int,
    totalQuantity: Int
): Boolean {
    return when {
        // A negative row is copied unchanged once anything is selected on it.
        totalQuantity < 0 && selectedCount > 0 -> {
            resultItems.add(content.deepCopy())
            true
        }
        selectedCount == totalQuantity && totalQuantity > 0 -> {
            val contentCopy = content.deepCopy()
            // Only child rows take the selected count; a top-level row keeps its own quantity.
            if (contentCopy.parentId != 0) {
                contentCopy.quantity = selectedCount.toDouble()
            }
            resultItems.add(contentCopy)
            true
        }
        selectedCount > 0 -> {
            val contentCopy = content.deepCopy()
            // For example, quantity 3 with 1 selected yields a copy with quantity 1.0.
            contentCopy.quantity = selectedCount.toDouble()
            resultItems.add(contentCopy)
            false
        }
        totalQuantity > 0 -> false
        else -> true
    }
}

fun normalizeSelection(items: ArrayList<MobileKitchenOrderContent>): ArrayList<MobileKitchenOrderContent> {
    val normalized = ArrayList<MobileKitchenOrderContent>()
    // The linked map keeps first-seen order; merged rows take all fields but quantity from the
    // first, so rows with the same guid and quantities 1 and 2 become one row of 3.
    val groups = linkedMapOf<String, MutableList<MobileKitchenOrderContent>>()

    items.forEach { item ->
        groups.getOrPut(selectionNormalizationKey(item)) { mutableListOf() }.add(item)
    }

    groups.values.forEach { group ->
        if (group.size == 1) {
            normalized.add(group.first())
        } else {
            val merged = group.first().deepCopy()
            merged.quantity = group.sumOf { it.quantity }
            normalized.add(merged)
        }
    }

    return normalized
}

private fun selectionNormalizationKey(content: MobileKitchenOrderContent): String {
    // The sign is part of the key, so negative rows never merge with positive ones.
    val sign = if (content.quantity < 0) "negative" else "positive"
    return when {
        !content.guid.isNullOrEmpty() -> "$sign:guid:${content.guid}"
        content.quantity < 0 -> "$sign:linked:${content.linkedToGuid}:tracking:${content.trackingId}:item:${content.itemKeyId ?: ""}:id:${content.id}:parent:${content.parentId}"
        else -> "$sign:item:${content.itemKeyId ?: ""}:id:${content.id}:parent:${content.parentId}"
    }
}

/**
 * Calculates the appropriate colors for item text based on background brightness.
 */
@Composable
private fun calculateItemColors(): ItemColors {
    val backgroundColor = MaterialTheme.colorScheme.surface
    // Channels are 0 to 1 and weighted .299, .587, .114; a white surface gives 1.0 and black text.
    val brightness = backgroundColor.red * 0.299 +
                    backgroundColor.green * 0.587 +
                    backgroundColor.blue * 0.114
    val isLight = brightness > 0.5

    return ItemColors(
        if (isLight) Color.Black else Color.White,
        if (isLight) Color.Gray else Color.White
    )
}

private fun getItemName(content: MobileKitchenOrderContent): String {
    // An empty short name also falls back to the description, and a missing description gives an
    // empty string.
    return if (content.itemShortName.isNullOrEmpty()) {
        content.itemDescription ?: ""
    } else {
        content.itemShortName!!
    }
}

/**
 * Formats the item text for display.
 */
@Composable
private fun formatItemText(itemName: String, content: MobileKitchenOrderContent): String {
    return stringResource(R.string.item_quantity_without_table_format, content.quantity.toString(3, false), itemName)
}

/**
 * Renders the checkbox for an order item.
 */
@Composable
private fun OrderDialogCheckbox(
    isSelected: Boolean,
    onSelectionChanged: (Boolean) -> Unit,
    uncheckedColor: Color
) {
    Checkbox(
        checked = isSelected,
        onCheckedChange = onSelectionChanged,
        colors = CheckboxDefaults.colors(
            checkedColor = Color(0xFF1976D2),
            uncheckedColor = uncheckedColor
        )
    )
}

/**
 * Weight and style default from isComplement, so complement lines are italic and normal weight.
 * Passing either one explicitly overrides that default.
 */
@Composable
private fun OrderDialogItemText(
    text: String,
    textColor: Color,
    isComplement: Boolean,
    isStruck: Boolean,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = if (isComplement) FontWeight.Normal else FontWeight.Medium,
    fontStyle: FontStyle = if (isComplement) FontStyle.Italic else FontStyle.Normal,
    fontSizeMultiplier: Float = 1f
) {
    // A multiplier of exactly 1f uses the base size unchanged. Any other value scales it; for
    // example, 16.sp times 1.25f gives 20.sp.
    val baseFontSize = responsiveDimens().textMedium
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = textColor,
        fontSize = if (fontSizeMultiplier != 1f) baseFontSize * fontSizeMultiplier else baseFontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        textDecoration = if (isStruck) TextDecoration.LineThrough else null
    )
}


/**
 * Componente para seleccionar a cozinheira
 */
@Composable
private fun CookSelectionButton(
    selectedCook: ProductionAreaEmployee?,
    onCookClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dimens = responsiveDimens()
    
    // Clip comes before background so the tint is drawn with rounded corners. Clickable comes
    // before padding so the padded area also takes taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dimens.cornerSmall))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .clickable(onClick = onCookClick)
            .padding(horizontal = dimens.paddingMedium, vertical = dimens.paddingMedium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = stringResource(R.string.responsible_cook),
            modifier = Modifier.size(dimens.iconMedium),
            tint = MaterialTheme.colorScheme.primary
        )
        
        Spacer(modifier = Modifier.width(dimens.paddingMedium))
        
        // With a cook selected, this shows "label: id - name". With null, it shows the selection
        // prompt instead.
        Text(
            text = if (selectedCook != null) {
                "${stringResource(R.string.responsible_cook)}: ${selectedCook.employeeId} - ${selectedCook.employeeName}"
            } else {
                stringResource(R.string.select_responsible_cook)
            },
            modifier = Modifier.weight(1f),
            color = if (selectedCook != null) {
                MaterialTheme.colorScheme.onSurface
            } else {
                // Dimmed colour marks the placeholder prompt, so it reads differently from a
                // chosen cook.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            },
            fontSize = dimens.textMedium,
            fontWeight = if (selectedCook != null) FontWeight.Medium else FontWeight.Normal
        )
        
        // Weight(1f) on the text leaves this spacer and the search icon at the far end of the row.
        Spacer(modifier = Modifier.width(dimens.paddingSmall))
        
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = stringResource(R.string.content_description_search_cook),
            modifier = Modifier.size(dimens.iconMedium),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Assigning value makes composables that read this state recompose.
 */
private fun setContentState(state: androidx.compose.runtime.MutableState<MobileKitchenOrderContent?>, content: MobileKitchenOrderContent) {
    state.value = content
}

private fun setCookListState(state: androidx.compose.runtime.MutableState<List<ProductionAreaEmployee>>, list: List<ProductionAreaEmployee>) {
    state.value = list
}

/**
 * A read during composition subscribes the caller to later changes.
 */
private fun getIntState(state: State<Int>): Int {
    return state.value
}

private fun getBooleanState(state: State<Boolean>): Boolean {
    return state.value
}

private fun getGroupedItems(
    state: State<Map<String, Set<String>>>
): Map<String, Set<String>> {
    return state.value
}

private fun setSelectedCookState(
    state: MutableState<ProductionAreaEmployee?>,
    employee: ProductionAreaEmployee
) {
    state.value = employee
}

/**
 * Applies the same inclusion rule as the tree walk.
 */
private fun shouldIncludeOrphanItem(item: MobileKitchenOrderContent): Boolean {
    return shouldIncludeItem(item)
}
