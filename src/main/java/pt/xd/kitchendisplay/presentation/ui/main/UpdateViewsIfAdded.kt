/*
 * Refreshes the activity's views only when its view fragment exists and is added.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal fun StartActivity.updateViewsIfFragmentAdded() {
    val f = viewFragment
    if (f != null && f.isAdded) {
        updateViews()
    }
}
