/*
 * Lets stage quantities be aggregated per guid through Kotlin's Grouping operations such as fold
 * or eachCount.
 */
package pt.xd.kitchendisplay.data.sync

/**
 * Groups (guid, quantity) pairs by their guid.
 */
class StageQuantityGrouping(
    private val source: Iterable<Pair<String, Double>>
) : Grouping<Pair<String, Double>, String> {
    override fun sourceIterator(): Iterator<Pair<String, Double>> = source.iterator()
    /**
     * The quantity plays no part in keying, so ("x",2.0) and ("x",0.5) fall into group x.
     */
    override fun keyOf(element: Pair<String, Double>): String = element.first
}
