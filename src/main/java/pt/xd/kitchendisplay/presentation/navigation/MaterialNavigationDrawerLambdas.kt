/*
 * Holds the drawer section headers as composable lambdas, built from the views and settings string
 * resources and created once in a singleton object.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

internal object MaterialNavigationDrawerLambdas {
	val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
		DrawerSection(stringResource(R.string.views))
	}
	
	val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
		DrawerSection(stringResource(R.string.settings))
	}
}
