/*
 * Groups (String, Double) pairs by their first component for Kotlin Grouping operations such as
 * fold or eachCount.
 */
package pt.xd.kitchendisplay.utils

import kotlin.collections.Grouping

import kotlin.Pair

private class ArchivedContentGrouping(private val source: Iterable<Pair<String, Double>>) :
    Grouping<Pair<String, Double>, String> {
    override fun sourceIterator(): Iterator<Pair<String, Double>> = source.iterator()
    override fun keyOf(element: Pair<String, Double>): String = element.first
}
