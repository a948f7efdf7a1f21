/*
 * Supplies the content of a lazy list as a function value: invoking it with a LazyListScope adds
 * one row per visible article. Expansion lives in one shared MutableState holding at most one
 * article id, so opening a row's duration options closes any other.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Lazy list content with one availability row per visible article, keyed by
 * article id. Only the row whose id matches [expandingSoldOutForId] is
 * expanded; marking an article available or sold out collapses it again.
 */
internal class ArticleList(
    private val visibleArticles: List<SoldOutArticlesListBuilder.Article>,
    private val expandingSoldOutForId: MutableState<String?>,
    private val context: Context,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        val list = visibleArticles
        val expanding = expandingSoldOutForId
        // Keying rows by article id keeps each row's remembered state attached to its article when
        // the list is filtered; ids must be unique. A null contentType puts every row in one
        // shared content type.
        lazyColumn.items(
            count = list.size,
            key = { index -> list[index].id },
            contentType = { _ -> null },
        ) { index ->
            val article = list[index]
            val currentEditing = expanding
            // For example, with the state at "a1", only the row whose id is "a1" shows its
            // duration options.
            val isExpanded = currentEditing.value == article.id
            // Keyed on article, so the toggle lambda is rebuilt only when that row's article
            // changes.
            val onToggleExpanded = remember(article) {
                {
                    // Reads the state when clicked rather than using isExpanded: tapping the open
                    // row sets null, tapping another sets its id.
                    currentEditing.value =
                        if (currentEditing.value == article.id) null else article.id
                }
            }
            // The sold-out callback passes the chosen duration option index straight to
            // markItemSoldOut.
            ArticleAvailabilityRow(
                article = article,
                showDurationOptions = isExpanded,
                onToggleDurationOptions = onToggleExpanded,
                onMarkAvailable = {
                    markItemAvailable(context, article.id, article.name)
                    currentEditing.value = null
                },
                onMarkSoldOut = { index ->
                    markItemSoldOut(context, article.id, article.name, index)
                    currentEditing.value = null
                },
            )
        }
    }
}
