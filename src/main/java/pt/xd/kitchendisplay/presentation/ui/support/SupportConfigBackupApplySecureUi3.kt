package pt.xd.kitchendisplay.presentation.ui.support

import android.content.SharedPreferences

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class SupportConfigBackupApplySecureUi3(
    private val secureEditor: SharedPreferences.Editor
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        // Only stages the value; nothing persists until secureEditor is applied or committed.
        secureEditor.putBoolean("step_header_left", value)
    }
}
