/*
 * Callable action that starts the keyboard configuration activity, using an explicit intent built
 * from the context passed in at construction.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import android.content.Intent

internal class OpenKeyboardConfigAction(private val context: Context) : () -> Unit {
                override fun invoke() {
                    context.startActivity(Intent(context, KeyboardConfigurationActivity::class.java))
                }
            }
