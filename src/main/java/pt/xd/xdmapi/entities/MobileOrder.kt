/*
 * Holds one serializable order line with a default for every field, plus two derived checks:
 * whether an item's parent line, matched by guid in a supplied list, has item type 18, and which
 * part number a pizza line level maps to.
 */
package pt.xd.xdmapi.entities

import java.io.Serializable
import java.util.ArrayList

data class MobileOrder(
        var id: Int = 0,
        var itemId: String? = null,
        var itemType: Int = 0,
        var parentPosition: Int = NO_PARENT,
        var quantity: Double = 0.toDouble(),
        var price: Double = 0.toDouble(),
        var additionalInfo: String? = null,
        var guid: String? = null,
        var parentGuid: String? = null,
        var employee: Int = 0,
        var time: Long = 0,
        var lineLevel: Int = 0,
        var ratio: Int = 1,
        var total: Double = 0.toDouble(),
        var lineDiscount: Double = 0.toDouble(),
        var completed: Boolean = false,
        var isServiceTaxFree: Boolean = false,
        var serviceTaxValue: Double = 0.toDouble(),
        var cancellationReason: CancellationReason? = null,
        var lineObs: String? = null
) : Serializable {

    /**
     * Checks if the item to be queried is a component or not
     * @param item the item to be checked
     * @param tableList the table's list
     * @return the verification if a table has a component or not
     */
    fun isComponent(item: MobileOrder, tableList: ArrayList<MobileOrder>?): Boolean {
        // A null list gives false, and only item and the list are read, never the receiver's own
        // fields.
        tableList?.let {
            for (order in tableList) {
                // Checking parentGuid for null stops a parentless item from matching a list line
                // whose guid is also null.
                if (order.guid == item.parentGuid &&
                        item.parentGuid != null &&
                        order.itemType == 18) {
                    return true
                }
            }
        }
        return false
    }

    class Pizza {

        companion object {

            /**
             * With 2 parts, levels 1 and 2 give part 1, level 3 gives part 2 and level 4 gives
             * part 3.
             */
            fun getPart(lineLevel: Int, numberOfParts: Int): Int {
                return if (lineLevel > numberOfParts) {
                    lineLevel + 1 - numberOfParts
                } else {
                    1
                }
            }
        }
    }

    companion object {
        const val NO_PARENT = -1
        const val NOT_FOUND = -1
    }
}
