/*
 * Returns System.nanoTime, a monotonic reading for elapsed time, not dates.
 */
package pt.xd.kitchendisplay.utils

private object MonotonicClock : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
