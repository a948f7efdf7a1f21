package pt.xd.kitchendisplay.presentation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

object AppTheme {
    val colors: AppColors
        /**
         * Composable getters, so these can only be read during composition.
         */
        @Composable
        get() = if (isDarkTheme()) AppDarkColors else appLightColors

    val isDarkTheme: Boolean
        @Composable
        get() = isDarkTheme()

    val articleTimeColors: ArticleTimeColors
        @Composable
        get() {
            val context = LocalContext.current
            // remember keeps one SettingsManager per call site across recompositions; the colour
            // values are still read on every recomposition.
            val settingsManager = remember { SettingsManager(context) }

            // Color(Int) reads a packed ARGB value, so alpha must sit in the top byte after
            // toInt().
            return ArticleTimeColors(
                green = Color(settingsManager.colorArticlesGreen.toInt()),
                yellow = Color(settingsManager.colorArticlesYellow.toInt()),
                red = Color(settingsManager.colorArticlesRed.toInt())
            )
        }
}
