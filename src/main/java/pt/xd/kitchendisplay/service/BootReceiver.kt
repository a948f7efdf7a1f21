/*
 * Starts StartActivity in response to a boot broadcast, either the standard boot-completed action
 * or the quick-boot power-on action; every other action, including a null one, is ignored.
 */
package pt.xd.kitchendisplay.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

class BootReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
        private val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            ACTION_QUICKBOOT_POWERON
        )

        fun isBootAction(action: String?): Boolean = action in BOOT_ACTIONS
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!isBootAction(intent.action)) return

        val startIntent = Intent(context, StartActivity::class.java).apply {
            // Needed because a receiver's context is not an activity, and starting an activity
            // from it without a new task throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(startIntent)
    }
}
