/*
 * Uses each keyword's id as its list key and ignores the index.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal object KeywordKeySelector : (Int, KeywordItem) -> Any {
    override fun invoke(index: Int, kw: KeywordItem): Any = kw.id
}
