/*
 * Holds the green, yellow and red colors built by AppTheme.articleTimeColors.
 */
package pt.xd.kitchendisplay.presentation.theme

import androidx.compose.ui.graphics.Color

data class ArticleTimeColors(
    val green: Color,
    val yellow: Color,
    val red: Color
)
