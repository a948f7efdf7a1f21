/*
 * String codes for the two themes: "0" is LIGHT, "1" is DARK.
 */
package pt.xd.kitchendisplay.utils

object ThemeValues {
    const val LIGHT = "0"
    const val DARK = "1"
}
