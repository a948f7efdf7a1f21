package pt.xd.kitchendisplay.sync

import pt.xd.kitchendisplay.data.repository.IOrdersRepository

fun dumpRepo(tag: String, r: IOrdersRepository) {
    println("=== $tag received: " + r.receivedOrders.value.joinToString { "${it.orderId}/t${it.tableNumber}/s${it.status}:" + it.content.orEmpty().joinToString("+") { c -> "${c.itemDescription}(${c.status},${c.quantity})" } })
    println("=== $tag archived: " + r.archivedOrders.value.joinToString { "${it.orderId}/t${it.tableNumber}/s${it.status}:" + it.content.orEmpty().joinToString("+") { c -> "${c.itemDescription}(${c.status},${c.quantity})" } })
}
