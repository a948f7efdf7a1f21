package pt.xd.kitchendisplay.presentation.keyboard

/**
 * Interface for components that can handle keyboard actions.
 */
interface KeyboardActionHandler {
    /**
     * Called when a keyboard action is triggered.
     * @param action The action to perform
     * @return true if the action was handled, false if it should be passed to the next handler
     */
    fun onKeyboardAction(action: KeyboardAction): Boolean
}
