package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Configuration data class for settings items
 */
data class SettingsItemConfig(
    val title: String,
    val subtitle: String? = null,
    val isChecked: Boolean = false,
    val onCheckedChange: ((Boolean) -> Unit)? = null,
    val showCheckbox: Boolean = true,
    val onClick: (() -> Unit)? = null,
    val icon: @Composable (() -> Unit)? = null,
    val modifier: Modifier = Modifier,
    val enabled: Boolean = true,
    val trailingContent: @Composable (() -> Unit)? = null
)
