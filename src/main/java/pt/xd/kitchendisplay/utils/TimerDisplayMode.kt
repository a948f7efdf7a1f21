/*
 * String constants naming three timer display modes: none, clock, elapsed.
 */
package pt.xd.kitchendisplay.utils

object TimerDisplayMode {
    const val NONE = "none"
    const val CLOCK = "clock"
    const val ELAPSED = "elapsed"
}
