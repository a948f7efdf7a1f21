/*
 * Returns System.currentTimeMillis, wall-clock milliseconds since the epoch, which can jump.
 */
package pt.xd.kitchendisplay.utils

private object WallClockSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
