/*
 * Wraps a navigation callback as a no-argument function that, each time it is invoked, requests
 * the step-articles column view.
 */
package pt.xd.kitchendisplay.presentation.navigation

internal class ViewStepArticlesColumnItemClick(
    private val onNavigationItemClick: (NavigationItem) -> Unit
) : (() -> Unit) by {
    onNavigationItemClick(NavigationItem.ViewStepArticlesColumn)
}
