/*
 * Reads the stored theme setting on every access, mapping the value "1" to the dark app style and
 * any other value to the light one.
 */
package pt.xd.kitchendisplay.presentation.utils

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PreferencesDataSource

@Singleton
class ThemeManager @Inject constructor(
    private val preferencesDataSource: PreferencesDataSource
) {

    val theme: String
        get() = preferencesDataSource.getTheme()

    val isDarkTheme: Boolean
        get() = theme == "1"

    val themeResId: Int
        get() = if (isDarkTheme) R.style.AppTheme_Dark else R.style.AppTheme_Light
}
