/*
 * Supplies the app's Compose theme: a Material 3 color scheme chosen by a stored theme preference,
 * typography scaled by a stored font-size multiplier, and app-specific AppColors and
 * ArticleTimeColors reached through the AppTheme object. The AppTheme composable reads the
 * multiplier through SettingsManager, listens for changes to it and rebuilds the typography, while
 * isDarkTheme reads the theme choice from the default SharedPreferences. Content passed to the
 * AppTheme composable runs inside MaterialTheme and ProvideResponsiveDimens. The AppTheme object
 * getters are @Composable, so they can only be read during composition.
 */
package pt.xd.kitchendisplay.presentation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import android.content.SharedPreferences
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.preference.PreferenceManager
import pt.xd.kitchendisplay.presentation.utils.ProvideResponsiveDimens

/**
 * Holds theme values outside MaterialTheme. Its getters read preferences themselves rather than
 * taking anything from the enclosing AppTheme composable.
 */
object AppTheme {
    /**
     * Picks the app-specific palette with the same preference check as the Material scheme. A
     * darkTheme argument passed to the AppTheme composable does not reach this getter or
     * isDarkTheme below.
     */
    val colors: AppColors
        @Composable
        get() = if (isDarkTheme()) AppDarkColors else appLightColors

    val isDarkTheme: Boolean
        @Composable
        get() = isDarkTheme()

    /**
     * Rebuilds the three article time colors from settings on each read. This lets user-chosen
     * colors replace the articleTimeXDefault entries that AppColors carries.
     */
    val articleTimeColors: ArticleTimeColors
        @Composable
        get() {
            val context = LocalContext.current
            // remember has no key here, so the SettingsManager is created once per call site and
            // kept across recompositions.
            val settingsManager = remember { SettingsManager(context) }

            // Color(Int) treats the value as a packed ARGB integer, so each stored setting must
            // hold alpha in its top byte to be visible.
            return ArticleTimeColors(
                green = Color(settingsManager.colorArticlesGreen.toInt()),
                yellow = Color(settingsManager.colorArticlesYellow.toInt()),
                red = Color(settingsManager.colorArticlesRed.toInt())
            )
        }
}

// 1. TEMA ESCURO (Superfícies Slate Modernas)
val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = Palette.blue700,                      
    onPrimary = Palette.white500,
    primaryContainer = Palette.blue900,             
    onPrimaryContainer = Palette.white500,
    inversePrimary = Palette.blue700,
    
    secondary = Palette.gray400,
    onSecondary = Palette.black500,
    secondaryContainer = Palette.gray750,   
    onSecondaryContainer = Palette.white500,
    
    background = Palette.gray975,              
    onBackground = Palette.white500,
    surface = Palette.gray800,               
    onSurface = Palette.white500,
    surfaceVariant = Palette.gray750,        
    onSurfaceVariant = Palette.gray350,      
    inverseSurface = Palette.gray100,
    inverseOnSurface = Palette.gray900,
    outline = Palette.gray500,
    outlineVariant = Palette.gray750,         
    
    surfaceBright = Palette.gray800,
    surfaceDim = Palette.gray990,
    surfaceContainer = Palette.gray975,      
    surfaceContainerHigh = Palette.gray900,
    surfaceContainerHighest = Palette.gray850, 
    surfaceContainerLow = Palette.gray950,
    surfaceContainerLowest = Palette.gray990
)

// 2. TEMA CLARO
val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Palette.blue700,                
    onPrimary = Palette.white500,
    primaryContainer = Palette.blue100,       
    onPrimaryContainer = Palette.blue900,
    inversePrimary = Palette.blue300,
    
    secondary = Palette.gray700,             
    onSecondary = Palette.white500,
    secondaryContainer = Palette.gray300,    
    onSecondaryContainer = Palette.black500,
    
    background = Palette.gray100,           
    onBackground = Palette.black500,
    surface = Palette.white500,              
    onSurface = Palette.black500,
    surfaceVariant = Palette.gray200,        
    onSurfaceVariant = Palette.gray800,
    inverseSurface = Palette.gray900,
    inverseOnSurface = Palette.gray100,
    outline = Palette.gray600,
    outlineVariant = Palette.gray350,
    
    surfaceBright = Palette.white500,
    surfaceDim = Palette.gray300,
    surfaceContainer = Palette.gray100,
    surfaceContainerHigh = Palette.gray200,
    surfaceContainerHighest = Palette.gray300,
    surfaceContainerLow = Palette.gray50,
    surfaceContainerLowest = Palette.white500
)

/**
 * Kept as an unchanging base so every scaling starts from the default sizes. Scaling an already
 * scaled Typography would compound the multiplier.
 */
private val BaseTypography = Typography()

// Cores próprias da aplicação (tema escuro)
private val AppDarkColors = AppColors(
    Palette.gray950,
    Palette.gray850,
    Palette.white500,
    Palette.white500,
    Palette.purple300,
    Palette.red700,
    Palette.white500,
    Palette.gray400,
    Palette.gray500,
    Palette.orange500,
    Palette.pink500,
    Palette.purple500,
    Palette.orange700,
    Palette.purple400,
    Palette.blue300,
    Palette.green400,
    Palette.white500,
    Palette.white500.copy(alpha = 0.3f),
    Palette.white500,
    Palette.articleTimeGreenDefault,
    Palette.articleTimeYellowDefault,
    Palette.articleTimeRedDefault,
    Palette.white500,
    Palette.white500,
    Palette.white500,
    Palette.white500,
    Palette.gray950,
    Palette.red400,
    Palette.cyan400,
    Palette.blue400,
    Palette.white500,
    Palette.purple500,
    Palette.red700,
    Palette.gray900,
    Palette.black500.copy(alpha = 0.7f),
    Palette.white500,
    Palette.gray400,
    Palette.blue700,
    Palette.white500,
    Palette.lightBlueSteel,
    Palette.black500,
    Palette.gray500Standard,
    Palette.lightGrayStandard,
    Palette.gray500Standard
)

// Cores próprias da aplicação (tema claro)
val appLightColors = AppColors(
    Palette.white500,
    Palette.gray50,
    Palette.black500,
    Palette.black500,
    Palette.purple300,
    Palette.red700,
    Palette.black500,
    Palette.gray700,
    Palette.gray500,
    Palette.orange500,
    Palette.pink500,
    Palette.purple500,
    Palette.orange700,
    Palette.purple500,
    Palette.blue700,
    Palette.green700,
    Palette.white500,
    Palette.black500.copy(alpha = 0.15f),
    Palette.white500,
    Palette.articleTimeGreenDefault,
    Palette.articleTimeYellowDefault,
    Palette.articleTimeRedDefault,
    Palette.blue700,
    Palette.white500,
    Palette.blue700,
    Palette.black500,
    Palette.gray100,
    Palette.red700,
    Palette.cyan700,
    Palette.blue700,
    Palette.black500,
    Palette.purple500,
    Palette.red700,
    Palette.white500,
    Palette.black500.copy(alpha = 0.5f),
    Palette.black500,
    Palette.gray700,
    Palette.blue700,
    Palette.white500,
    Palette.lightBlueSteel,
    Palette.black500,
    Palette.gray500Standard,
    Palette.lightGrayStandard,
    Palette.gray500Standard
)

/**
 * Root theme wrapper. The colors come from darkTheme, while the text sizes follow the font-size
 * multiplier setting and update live when that setting changes.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isDarkTheme(),
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val settingsManager = remember(context) { SettingsManager(context) }
    // Seeded with the current setting. The listener below keeps it in sync, and writing to it
    // triggers recomposition.
    val multiplierState = remember { mutableFloatStateOf(settingsManager.fontSizeMultiplier) }

    // The Unit key registers the listener once when this composable enters composition and
    // unregisters it when it leaves, so the listener does not outlive the UI.
    DisposableEffect(Unit) {
        // Only the "font_size_multiplier" key is acted on; changes to other preferences are
        // ignored. The new value is re-read through SettingsManager rather than from the
        // SharedPreferences argument.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "font_size_multiplier") {
                multiplierState.floatValue = settingsManager.fontSizeMultiplier
            }
        }
        settingsManager.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            settingsManager.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // Chooses between the two Material schemes defined above. Nothing here reacts to the system
    // dark-mode setting.
    val colors = if (darkTheme) DarkColorScheme else LightColorScheme
    val multiplier = multiplierState.floatValue
    // Keyed on the multiplier, so the 15-style Typography is rebuilt only when the value changes,
    // not on every recomposition.
    val typography = remember(multiplier) { scaledTypography(multiplier) }

    MaterialTheme(
        colorScheme = colors,
        typography = typography
    ) {
        ProvideResponsiveDimens {
            content()
        }
    }
}

/**
 * Multiplies only fontSize in each of the fifteen Material 3 styles and keeps line height, weight
 * and letter spacing from the base. For example, bodyLarge at 16.sp with a multiplier of 1.25
 * becomes 20.sp, and a multiplier of 1 reproduces the defaults.
 */
private fun scaledTypography(multiplier: Float): Typography {
    val base = BaseTypography
    return Typography(
        displayLarge = base.displayLarge.copy(fontSize = base.displayLarge.fontSize * multiplier),
        displayMedium = base.displayMedium.copy(fontSize = base.displayMedium.fontSize * multiplier),
        displaySmall = base.displaySmall.copy(fontSize = base.displaySmall.fontSize * multiplier),
        headlineLarge = base.headlineLarge.copy(fontSize = base.headlineLarge.fontSize * multiplier),
        headlineMedium = base.headlineMedium.copy(fontSize = base.headlineMedium.fontSize * multiplier),
        headlineSmall = base.headlineSmall.copy(fontSize = base.headlineSmall.fontSize * multiplier),
        titleLarge = base.titleLarge.copy(fontSize = base.titleLarge.fontSize * multiplier),
        titleMedium = base.titleMedium.copy(fontSize = base.titleMedium.fontSize * multiplier),
        titleSmall = base.titleSmall.copy(fontSize = base.titleSmall.fontSize * multiplier),
        bodyLarge = base.bodyLarge.copy(fontSize = base.bodyLarge.fontSize * multiplier),
        bodyMedium = base.bodyMedium.copy(fontSize = base.bodyMedium.fontSize * multiplier),
        bodySmall = base.bodySmall.copy(fontSize = base.bodySmall.fontSize * multiplier),
        labelLarge = base.labelLarge.copy(fontSize = base.labelLarge.fontSize * multiplier),
        labelMedium = base.labelMedium.copy(fontSize = base.labelMedium.fontSize * multiplier),
        labelSmall = base.labelSmall.copy(fontSize = base.labelSmall.fontSize * multiplier)
    )
}

@Composable
private fun isDarkTheme(): Boolean {
    val context = LocalContext.current
    val prefs = remember { PreferenceManager.getDefaultSharedPreferences(context) }
    // A missing preference defaults to "1", which counts as dark, and any other stored string
    // gives light. With no remember key, the value is read once per call site, so a later change
    // is seen only after that composable leaves and re-enters composition.
    return remember { prefs.getString("pref_key_theme", "1") == "1" }
}
