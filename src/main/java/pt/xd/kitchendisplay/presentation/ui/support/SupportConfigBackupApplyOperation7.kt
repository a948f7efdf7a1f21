package pt.xd.kitchendisplay.presentation.ui.support

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Bound reference to SettingsManager.setRefreshTimeSeconds; invoke passes the Int straight to the
 * receiver.
 */
private class SupportConfigBackupApplyOperation7(
    receiver: SettingsManager
) : FunctionReferenceImpl(
    1,
    receiver,
    SettingsManager::class.java,
    "setRefreshTimeSeconds",
    "setRefreshTimeSeconds(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (this.receiver as SettingsManager).setRefreshTimeSeconds(p1)
    }
}
