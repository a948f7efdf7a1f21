/*
 * Stages the Boolean under the "step_header_left" key on the given editor; nothing here commits
 * it, so the caller must apply or commit.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.content.SharedPreferences

private class SecureUiStepHeaderLeftSetter(
    private val secureEditor: SharedPreferences.Editor
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        secureEditor.putBoolean("step_header_left", value)
    }
}
