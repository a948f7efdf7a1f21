/*
 * Wraps catalogue building as a suspending function value that takes a CoroutineScope but does not
 * use it.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the article catalogue from [context] and the current value of
 * [availabilityState].
 */
private class SoldOutArticlesCatalogueLoader(
    private val context: Context,
    private val availabilityState: State<Map<String, ItemAvailabilityData>>,
) : suspend (CoroutineScope) -> List<SoldOutArticlesListBuilder.Article> {

    /**
     * Reads availabilityState.value on every call, so each load uses the availability map current
     * at that moment.
     */
    override suspend fun invoke(scope: CoroutineScope): List<SoldOutArticlesListBuilder.Article> =
        buildArticlesCatalogue(context, availabilityState.value)
}
