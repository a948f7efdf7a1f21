/*
 * Lets a key listener run ahead of an existing Window.Callback once this wrapper is set as the
 * window's callback. dispatchKeyEvent offers each event to onKey and forwards it to the delegate
 * only when onKey returns false. Every other callback forwards unchanged, so window behaviour
 * stays as the delegate defines it.
 */
package pt.xd.kitchendisplay.presentation.keyboard

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * Wraps an existing [Window.Callback] and intercepts `dispatchKeyEvent` so that [onKey]
 * gets each key event before the wrapped callback.
 * All other events are delegated to the wrapped callback.
 */
class KeyInterceptingWindowCallback(
    private val delegate: Window.Callback,
    private val onKey: (KeyEvent) -> Boolean
) : Window.Callback {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // onKey gets down, up and repeat events alike. If it consumes a down but not the matching
        // up, the up still reaches the delegate.
        if (onKey(event)) return true
        return delegate.dispatchKeyEvent(event)
    }

    // ── Delegate all other Window.Callback methods ──

    override fun dispatchGenericMotionEvent(event: MotionEvent?) = delegate.dispatchGenericMotionEvent(event)
    /**
     * Shortcut events bypass onKey entirely: only dispatchKeyEvent is intercepted.
     */
    override fun dispatchKeyShortcutEvent(event: KeyEvent?) = delegate.dispatchKeyShortcutEvent(event)
    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?) = delegate.dispatchPopulateAccessibilityEvent(event)
    override fun dispatchTouchEvent(event: MotionEvent?) = delegate.dispatchTouchEvent(event)
    override fun dispatchTrackballEvent(event: MotionEvent?) = delegate.dispatchTrackballEvent(event)
    override fun onActionModeFinished(mode: ActionMode?) = delegate.onActionModeFinished(mode)
    override fun onActionModeStarted(mode: ActionMode?) = delegate.onActionModeStarted(mode)
    /**
     * Attach, detach, focus and content notifications are forwarded, so the wrapped callback keeps
     * tracking window state.
     */
    override fun onAttachedToWindow() = delegate.onAttachedToWindow()
    override fun onContentChanged() = delegate.onContentChanged()
    override fun onCreatePanelMenu(featureId: Int, menu: Menu) = delegate.onCreatePanelMenu(featureId, menu)
    override fun onCreatePanelView(featureId: Int) = delegate.onCreatePanelView(featureId)
    override fun onDetachedFromWindow() = delegate.onDetachedFromWindow()
    override fun onMenuItemSelected(featureId: Int, item: MenuItem) = delegate.onMenuItemSelected(featureId, item)
    override fun onMenuOpened(featureId: Int, menu: Menu) = delegate.onMenuOpened(featureId, menu)
    override fun onPanelClosed(featureId: Int, menu: Menu) = delegate.onPanelClosed(featureId, menu)
    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu) = delegate.onPreparePanel(featureId, view, menu)
    override fun onSearchRequested() = delegate.onSearchRequested()
    /**
     * Both overloads of onSearchRequested and onWindowStartingActionMode are forwarded separately,
     * so neither path skips the delegate.
     */
    override fun onSearchRequested(searchEvent: SearchEvent?) = delegate.onSearchRequested(searchEvent)
    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) = delegate.onWindowAttributesChanged(attrs)
    override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?) = delegate.onWindowStartingActionMode(callback)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int) = delegate.onWindowStartingActionMode(callback, type)
}
