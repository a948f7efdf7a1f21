package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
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

/**
 * Full-screen transparent dialog that lets the user select items of one order and returns the
 * outcome as an activity result. The keyboard drives focus over the list and footer buttons.
 */
@AndroidEntryPoint
class ComposeOrderDialog : Hilt_ComposeOrderDialog(), KeyboardActionHandler {

    @Inject
    lateinit var ordersRepository: IOrdersRepository

    @Inject
    lateinit var ioDispatcher: CoroutineDispatcher

    private var prefs: SharedPreferences? = null

    private val settingsManager: SettingsManager by lazy { SettingsManager(applicationContext) }
    private val configManager: KeyboardConfigManager by lazy { KeyboardConfigManager(applicationContext) }
    private val keyboardEventHandler: KeyboardEventHandler by lazy {
        KeyboardEventHandler(
            configManager = configManager,
            actionHandler = this,
            pressPriority = KeyboardActionPriority.orderFor(KeyboardActionPriority.Context.ORDER_DIALOG)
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
                        ordersRepository = ordersRepository,
                        ioDispatcher = ioDispatcher,
                        configuration = DialogConfiguration(
                            layoutId = layout,
                            showTableInfo = showTableInfoInGrouped,
                            shouldGroup = shouldGroupItems,
                            checkAllChildren = checkAllChildren,
                            handleComplementsAsIndependent = handleComplementsAsIndependentItems,
                            mode = dialogMode,
                            currentViewType = currentViewType,
                            allowStepControls = allowStepControls,
                            tableAdditionItemKeys = tableAdditionItemKeys
                        ),
                        callbacks = DialogCallbacks(
                            onCancel = { cancelAndFinish() },
                            onSelectAll = { selectedItems -> handleSelectAllClick(selectedItems) },
                            onConfirm = { selectedExpandedItems -> handleConfirmClick(selectedExpandedItems) },
                            onStepBack = { selectedExpandedItems -> handleStepNavigationClick(isAdvance = false, selectedExpandedItems = selectedExpandedItems) },
                            onStepAdvance = { selectedExpandedItems -> handleStepNavigationClick(isAdvance = true, selectedExpandedItems = selectedExpandedItems) }
                        ),
                        focusState = DialogFocusState(
                            focusedIndex = focusedIndex,
                            onStructureChanged = { count, buttons, onToggle ->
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
                selectedExpandedItems = selectedExpandedItems,
                baseOrder = receivedOrder,
                initiallyStruckKeys = initiallyStruckKeys,
                shouldGroup = shouldGroupItems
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
        // Returns false when step controls are off, so the key counts as unhandled.
        if (!allowStepControls) return false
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
            selectedExpandedItems = selectedItems,
            baseOrder = receivedOrder,
            initiallyStruckKeys = initiallyStruckKeys,
            shouldGroup = shouldGroupItems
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
            selectedExpandedItems = selectedExpandedItems,
            baseOrder = receivedOrder,
            initiallyStruckKeys = initiallyStruckKeys,
            shouldGroup = shouldGroupItems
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
            selectedExpandedItems = selectedExpandedItems,
            baseOrder = receivedOrder,
            initiallyStruckKeys = initiallyStruckKeys,
            shouldGroup = shouldGroupItems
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
