/*
 * Callable action that sets the modifier styles screen flag to true; nothing in it ever sets the
 * flag back to false.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowModifierStylesAction(
                private val showModifierStylesScreen: MutableState<Boolean>
            ) : () -> Unit {
                override fun invoke() {
                    showModifierStylesScreen.value = true
                }
            }
