/*
 * Compose helpers that turn elapsed minutes into the theme's article time colours and expose two
 * display settings. Each helper remembers a SettingsManager for its composition and reads the
 * settings again on every call. Both colour helpers use the same rule: at or above the critical
 * threshold gives red, at or above the warning threshold gives yellow, and anything lower gives
 * green. With warning 5 and critical 15, 7 minutes gives yellow.
 */
package pt.xd.kitchendisplay.presentation.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Composable
fun getArticleTimeColor(elapsedMinutes: Double, defaultBackground: Color): Color {
    // Negative elapsed time keeps the caller's background.
    if (elapsedMinutes < 0) {
        return defaultBackground
    }
    
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    val criticalThreshold = settingsManager.timeThresholdCritical
    val warningThreshold = settingsManager.timeThresholdWarning
    val articleTimeColors = AppTheme.articleTimeColors
    
    return when {
        elapsedMinutes >= criticalThreshold -> articleTimeColors.red
        elapsedMinutes >= warningThreshold -> articleTimeColors.yellow
        else -> articleTimeColors.green
    }
}

@Composable
fun getMostUrgentArticleColor(order: MobileKitchenOrder, currentTime: Long): Color? {
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    val criticalThreshold = settingsManager.timeThresholdCritical
    val warningThreshold = settingsManager.timeThresholdWarning
    val articleTimeColors = AppTheme.articleTimeColors
    
    val content = order.content ?: return null
    // Articles only decide whether any colour is shown; the colour itself comes from the whole
    // order's age, not from preparation times.
    val articlesWithPrepTime = content.filter { it.preparationTime > 0 }
    
    if (articlesWithPrepTime.isEmpty()) {
        return null
    }
    
    // Whole minutes elapsed since the order was received.
    val orderElapsedMinutes = ((currentTime - order.timeReceived) / 1000 / 60).toDouble()
    
    // A receive time later than currentTime gives no colour. Integer division drops partial
    // minutes, so 419000 ms becomes 6 minutes.
    if (orderElapsedMinutes < 0) {
        return null
    }
    
    return when {
        orderElapsedMinutes >= criticalThreshold -> articleTimeColors.red
        orderElapsedMinutes >= warningThreshold -> articleTimeColors.yellow
        else -> articleTimeColors.green
    }
}

/**
 * Checks if order card background coloring is enabled in settings.
 * @return true if card background should be colored based on time, false otherwise
 */
@Composable
fun shouldColorCardBackground(): Boolean {
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    return settingsManager.colorCardBackground
}

/**
 * Highlight colour for table additions, read from settings.
 */
@Composable
fun tableAdditionHighlightColor(): Color {
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    // The stored value is truncated with toInt and read as a packed ARGB colour.
    return Color(settingsManager.tableAdditionHighlightColor.toInt())
}
