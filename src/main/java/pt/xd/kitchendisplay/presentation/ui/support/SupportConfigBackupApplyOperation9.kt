package pt.xd.kitchendisplay.presentation.ui.support

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Bound reference to SettingsManager.setColorCardBackground; invoke passes the Boolean straight to
 * the receiver.
 */
private class SupportConfigBackupApplyOperation9(
    receiver: SettingsManager
) : FunctionReferenceImpl(
    1,
    receiver,
    SettingsManager::class.java,
    "setColorCardBackground",
    "setColorCardBackground(Z)V",
    0
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as SettingsManager).setColorCardBackground(p1)
    }
}
