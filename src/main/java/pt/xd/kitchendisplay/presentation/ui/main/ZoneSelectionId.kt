/*
 * Extracts the Int first component of an Int-Boolean pair and discards the Boolean.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal object ZoneSelectionId : (Pair<Int, Boolean>) -> Int {
    override fun invoke(it: Pair<Int, Boolean>): Int {
        val (value, _) = it
        return value
    }
}
