/*
 * Extracts the Boolean second component of an Int-Boolean pair and ignores the Int.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal object ZoneSelectionFlag : (Pair<Int, Boolean>) -> Boolean {
    override fun invoke(it: Pair<Int, Boolean>): Boolean {
        val (_, value) = it
        return value
    }
}
