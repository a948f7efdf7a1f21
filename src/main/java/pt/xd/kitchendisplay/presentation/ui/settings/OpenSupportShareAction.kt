/*
 * Callable action that opens the support share activity from the support package, using an
 * explicit intent built from the context passed in at construction.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import android.content.Intent
import pt.xd.kitchendisplay.presentation.ui.support.SupportShareActivity

internal class OpenSupportShareAction(private val context: Context) : () -> Unit {
                override fun invoke() {
                    context.startActivity(Intent(context, SupportShareActivity::class.java))
                }
            }
