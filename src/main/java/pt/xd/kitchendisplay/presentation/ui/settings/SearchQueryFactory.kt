/*
 * Singleton factory whose every call returns a new, independent MutableState with an empty search
 * query, so callers never share one query state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SearchQueryFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
