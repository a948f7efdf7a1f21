/*
 * Holds two text values and one handler that receives a NavigationItem.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.kitchendisplay.presentation.navigation.NavigationItem

data class ScaffoldNavigationState(
    val licenseText: String,
    val printersText: String,
    val onNavigationItemClick: (NavigationItem) -> Unit
)
