/*
 * A lazy-list item that shows the application settings title through SettingsHeader in the
 * subtitle colour; its LazyItemScope receiver lets it run only inside a lazy list item.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsTitleHeader {
  val content: @Composable LazyItemScope.() -> Unit = {
     SettingsHeader(
        stringResource(R.string.settings_application_title),
        colorResource(R.color.subtitle)
     )
  }
}
