/*
 * Stages the Boolean under the "show_completed_orders" key on the given editor; nothing here
 * commits it, so the caller must apply or commit.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.content.SharedPreferences

private class SecureUiShowCompletedOrdersSetter(
    private val secureEditor: SharedPreferences.Editor
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        secureEditor.putBoolean("show_completed_orders", value)
    }
}
