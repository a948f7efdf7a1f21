/*
 * Top app bar of the keyboard configuration screen. It shows the configuration title string and a
 * KeyboardConfigurationScreenBackButton that calls onBackClick, on a Palette.blue700 background.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

internal class KeyboardConfigurationScreenTopBar(
    private val onBackClick: () -> Unit
) {
    /**
     * TopAppBar is marked experimental in Material 3, so this opt-in is needed for the call to
     * compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { Text(stringResource(R.string.keyboard_configuration_title)) },
            navigationIcon = { KeyboardConfigurationScreenBackButton(onBackClick)() },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Palette.blue700
            )
        )
    }
}
