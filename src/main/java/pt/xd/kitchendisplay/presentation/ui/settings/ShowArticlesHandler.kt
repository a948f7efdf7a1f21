/*
 * Boolean toggle callback that copies the new value into the caller-owned showArticles Compose
 * state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowArticlesHandler(
    private val showArticles: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        showArticles.value = enabled
    }
}
