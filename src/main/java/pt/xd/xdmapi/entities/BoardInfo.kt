/*
 * Serializable mutable holder of a board's orders, status, table location, invoice note, total and
 * ratios; fields start at zero or null.
 */
package pt.xd.xdmapi.entities

import java.io.Serializable
import java.util.ArrayList

class BoardInfo : Serializable {
    var content: ArrayList<MobileOrder?>? = null
    var status: Int = 0
    var id: Int = 0
    var tableLocation: IntArray? = null
    var invoiceObs: String? = null
    var total: Double = 0.0
    var globalDiscount: Double = 0.0
    var serviceTaxRatio: Double = 0.0
    var headerDiscountRatio: Double = 0.0
}
