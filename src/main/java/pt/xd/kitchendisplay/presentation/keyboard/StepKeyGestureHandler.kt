package pt.xd.kitchendisplay.presentation.keyboard

import android.util.Log
import android.view.KeyEvent

/**
 * Resolves hardware step-key **short press vs long-press** gestures for the
 * selected KDS card.
 *
 * Two keys are tracked: the key bound to [KeyboardAction.COMPLETE_ORDER] and
 * the key bound to [KeyboardAction.RESTORE_ORDER]. What a press does depends on
 * the region of the selected card when the key goes down:
 *
 *  | Key \ Region | **HEADER**                          | **BODY**                                                                 |
 *  | ------------ | ----------------------------------- | ------------------------------------------------------------------------ |
 *  | **Complete** | activate the selected order on down | tap: activate on key-up; hold: complete after [LONG_PRESS_REPEAT_THRESHOLD] repeats |
 *  | **Restore**  | step the selected order back        | step the selected order back                                             |
 *
 * The hold is measured with the keyboard's own auto-repeat events
 * ([KeyEvent.getRepeatCount]): a held key delivers a stream of
 * `ACTION_DOWN` events with increasing repeat count. Repeats with
 * `repeatCount > 0` never start a new gesture. Once the threshold is reached on
 * a BODY complete-hold, [Callbacks.completeSelectedOrder] fires once and the
 * remaining repeats are consumed. On `ACTION_UP` the gesture is finished.
 */
class StepKeyGestureHandler(
    private val configManager: KeyboardConfigManager,
    private val callbacks: Callbacks,
) {

    companion object {
        private const val TAG = "KdsStepGesture"

        /**
         * Minimum value of [KeyEvent.getRepeatCount] on a BODY-region
         * complete-hold to qualify as a long press. `0` is the initial key-
         * down; auto-repeats follow as `1`, `2`, `3`, …
         */
        const val LONG_PRESS_REPEAT_THRESHOLD: Int = 3
    }

    interface Callbacks {
        val selectedRegion: OrderSelectionManager.Region?
        fun activateSelectedOrder(): Boolean
        /** Complete the selected order. */
        fun completeSelectedOrder(): Boolean
        /** Step the selected order back. */
        fun stepBackSelectedOrder(): Boolean
        /** Only intercept when the standard step workflow is active. */
        fun isStandardStepGestureActive(): Boolean
    }

    private enum class TrackedKey { COMPLETE, RESTORE }

    /**
     * Tracked gesture state lives from the initial key-down until key-up or reset().
     */
    private var holdingKey: TrackedKey? = null
    private var holdingRegion: OrderSelectionManager.Region? = null
    private var longPressFired = false

    /**
     * Drop any in-flight gesture: clears [holdingKey], [holdingRegion] and
     * the long-press latch ([longPressFired]).
     */
    fun reset() {
        holdingRegion = null
        holdingKey = null
        longPressFired = false
    }

    /**
     * Returns `true` when the event is one this handler consumed entirely and
     * the caller should return `true` from `dispatchKeyEvent` without
     * forwarding. Returns `false` when the event is not managed by this
     * handler — the caller should continue with its normal dispatch.
     */
    fun handle(event: KeyEvent): Boolean {
        if (!configManager.isKeyboardEnabled()) {
            // If the admin turned the keyboard off mid-gesture, drop our
            // tracked state so the next session starts clean.
            reset()
            return false
        }

        // Only intercept when the standard step workflow is active.
        if (!callbacks.isStandardStepGestureActive()) {
            // Leaving the step workflow mid-hold drops the gesture, so a later key-up is not
            // consumed.
            reset()
            return false
        }

        val trackedKey = trackedKeyFor(event.keyCode) ?: return false

        // Actions other than down and up are left to normal dispatch.
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> handleDown(event, trackedKey)
            KeyEvent.ACTION_UP -> handleUp(trackedKey)
            else -> false
        }
    }

    private fun trackedKeyFor(
        keyCode: Int,
    ): TrackedKey? {
        val config = configManager.getKeyboardConfig()
        val completeKeyCode = config.getKeyCodeForAction(KeyboardAction.COMPLETE_ORDER)
        val restoreKeyCode = config.getKeyCodeForAction(KeyboardAction.RESTORE_ORDER)
        // A key code of 0 means the action is unbound.
        return when {
            // When both actions share one key code, COMPLETE takes precedence.
            completeKeyCode != 0 && keyCode == completeKeyCode -> TrackedKey.COMPLETE
            restoreKeyCode != 0 && keyCode == restoreKeyCode -> TrackedKey.RESTORE
            else -> null
        }
    }

    private fun handleDown(
        event: KeyEvent,
        trackedKey: TrackedKey,
    ): Boolean {
        // Only the initial key-down (repeatCount 0) starts a gesture, replacing any earlier
        // tracked state. Auto-repeats never restart it.
        if (event.repeatCount == 0) return beginGesture(trackedKey)
        // With the threshold at 3, repeat counts 0, 1, 2, 3 mean completion fires on the fourth
        // down event. The latch keeps it to once per hold.
        if (trackedKey == TrackedKey.COMPLETE
            && holdingKey == TrackedKey.COMPLETE
            && holdingRegion == OrderSelectionManager.Region.BODY
            && !longPressFired
            && event.repeatCount >= LONG_PRESS_REPEAT_THRESHOLD
        ) {
            longPressFired = true
            Log.d(TAG, "long-press threshold reached on BODY → completing order")
            callbacks.completeSelectedOrder()
            return true
        }
        // Repeats are consumed only while this key's gesture is tracked. If the gesture was
        // dropped, for example because no region was selected, they pass through to normal
        // dispatch.
        return holdingKey == trackedKey
    }

    private fun beginGesture(trackedKey: TrackedKey): Boolean {
        // The region is captured at key-down, so a selection change during the hold does not alter
        // the key-up behaviour.
        val region = callbacks.selectedRegion
        holdingRegion = region
        holdingKey = trackedKey
        longPressFired = false
        return when (trackedKey) {
            TrackedKey.COMPLETE -> beginCompleteGesture(region)
            TrackedKey.RESTORE -> beginRestoreGesture(region)
        }
    }

    private fun beginCompleteGesture(region: OrderSelectionManager.Region?): Boolean {
        if (region == null) {
            reset()
            return false
        }
        when (region) {
            OrderSelectionManager.Region.HEADER -> {
                Log.d(TAG, "short press on HEADER → advancing step")
                callbacks.activateSelectedOrder()
            }
            // A BODY press defers the choice between tap and hold. It is decided at key-up or when
            // the repeat threshold is reached.
            OrderSelectionManager.Region.BODY -> Unit
        }
        return true
    }

    private fun beginRestoreGesture(region: OrderSelectionManager.Region?): Boolean {
        if (region == null) {
            reset()
            return false
        }
        return when (region) {
            OrderSelectionManager.Region.HEADER -> {
                Log.d(TAG, "short press on HEADER → stepping back")
                callbacks.stepBackSelectedOrder()
                true
            }
            OrderSelectionManager.Region.BODY -> {
                val steppedBack = callbacks.stepBackSelectedOrder()
                // A failed step-back on BODY drops the gesture, so its repeats and key-up go to
                // normal dispatch. HEADER consumes the press regardless.
                if (!steppedBack) reset()
                steppedBack
            }
        }
    }

    private fun handleUp(
        trackedKey: TrackedKey,
    ): Boolean {
        // Only consume key-ups for the key that produced the down.
        if (holdingKey != trackedKey) return false
        // Read before reset() clears it below.
        val region = holdingRegion

        val consumed = when (trackedKey) {
            TrackedKey.COMPLETE -> onCompleteUp(region)
            // Restore already acted on key-down, so its release is only swallowed.
            TrackedKey.RESTORE -> true
        }

        // Each release ends the gesture, so the next down starts with the latch cleared.
        reset()
        return consumed
    }

    /**
     * `ACTION_UP` for a complete-key gesture. On BODY, a release before the
     * long press fired counts as a short tap that activates the selected order.
     */
    private fun onCompleteUp(region: OrderSelectionManager.Region?): Boolean {
        if (region == null) return false
        when (region) {
            OrderSelectionManager.Region.HEADER -> Unit
            OrderSelectionManager.Region.BODY -> {
                if (!longPressFired) {
                    Log.d(TAG, "short tap on BODY → activating selected order")
                    callbacks.activateSelectedOrder()
                }
            }
        }
        return true
    }
}
