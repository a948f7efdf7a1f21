/*
 * Builds a ResponsiveDimens from the current screen size and two font multipliers read through
 * SettingsManager, and hands it to descendant composables through a CompositionLocal. A preference
 * listener copies changed multipliers into Compose state, so a settings change recomposes the
 * provider and publishes a new ResponsiveDimens. Composables read it with responsiveDimens(),
 * which works only inside ProvideResponsiveDimens.
 */
package pt.xd.kitchendisplay.presentation.utils

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// CompositionLocal for providing ResponsiveDimens throughout the composition tree
val LocalResponsiveDimens: ProvidableCompositionLocal<ResponsiveDimens> = compositionLocalOf<ResponsiveDimens> {
    // Reading the local with no enclosing ProvideResponsiveDimens throws IllegalStateException
    // here instead of using a silent default.
    error("ResponsiveDimens not provided")
}

// Provider to make responsive dimensions available to all child composables
@Composable
fun ProvideResponsiveDimens(
    content: @Composable () -> Unit
) {
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    val settingsManager = remember(context) { SettingsManager(context) }
    // The stored value is read only once, because remember has no keys; after that, only the
    // listener below updates these states.
    var fontSizeMultiplier by remember { mutableFloatStateOf(settingsManager.fontSizeMultiplier) }
    var orderFontSizeMultiplier by remember { mutableFloatStateOf(settingsManager.orderFontSizeMultiplier) }

    // Keyed on Unit, so the listener is registered once when this enters the composition and
    // removed on dispose; without onDispose it would stay registered after the UI is gone.
    DisposableEffect(Unit) {
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                when (key) {
                    "font_size_multiplier" -> {
                        // Writing the state schedules recomposition, which rebuilds
                        // responsiveDimens with the new multiplier.
                        fontSizeMultiplier = settingsManager.fontSizeMultiplier
                    }

                    "order_font_size_multiplier" -> {
                        orderFontSizeMultiplier = settingsManager.orderFontSizeMultiplier
                    }
                }
            }

        settingsManager.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            settingsManager.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // Reading LocalConfiguration makes rotation or resizing recompose this, so the scale factor
    // follows the current screen.
    val width = configuration.screenWidthDp.dp
    val height = configuration.screenHeightDp.dp

    val responsiveDimens = ResponsiveDimens(
        scaleFactor = ResponsiveDimens.calculateScaleFactor(width, height),
        fontSizeMultiplier = fontSizeMultiplier,
        orderFontSizeMultiplier = orderFontSizeMultiplier,
        screenWidthDp = width,
        screenHeightDp = height
    )

    CompositionLocalProvider(LocalResponsiveDimens provides responsiveDimens) {
        content()
    }
}

// Convenience composable to access responsive dimensions
@Composable
fun responsiveDimens(): ResponsiveDimens = LocalResponsiveDimens.current
