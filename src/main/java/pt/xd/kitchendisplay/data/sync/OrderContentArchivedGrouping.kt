/*
 * Adapts guid and quantity pairs to Kotlin's lazy Grouping so callers can fold quantities per
 * guid.
 */
package pt.xd.kitchendisplay.data.sync

/**
 * Groups (guid, quantity) pairs by their guid.
 */
class OrderContentArchivedGrouping(
    private val source: Iterable<Pair<String, Double>>
) : Grouping<Pair<String, Double>, String> {
    override fun sourceIterator(): Iterator<Pair<String, Double>> = source.iterator()
    /**
     * Repeated guids share one group; folding ("a",1.0) and ("a",2.0) by sum gives a to 3.0.
     */
    override fun keyOf(element: Pair<String, Double>): String = element.first
}
