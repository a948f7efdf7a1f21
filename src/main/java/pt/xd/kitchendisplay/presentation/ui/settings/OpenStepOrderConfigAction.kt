package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import android.content.Intent

internal class OpenStepOrderConfigAction(private val context: Context) : () -> Unit {
    /**
     * Starts the activity with an explicit intent and passes no extras; the order is read and
     * saved there.
     */
    override fun invoke() {
        context.startActivity(Intent(context, StepOrderConfigActivity::class.java))
    }
}
