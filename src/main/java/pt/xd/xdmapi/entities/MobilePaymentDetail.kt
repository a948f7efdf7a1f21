/*
 * Records one serializable payment entry by type and amount. The secondary constructors fill in a
 * zero tip, an empty phone number and no external guid, and set isChange to false unless it is
 * passed in.
 */
package pt.xd.xdmapi.entities

import java.io.Serializable
import java.util.UUID

data class MobilePaymentDetail(
        val paymentType: MobilePaymentType,
        var amount: Double,
        var tipValue: Double,
        val isChange: Boolean,
        val phoneNumber: String,
        var externalPaymentDetailGuid: UUID? = null
) : Serializable {

    constructor(paymentType: MobilePaymentType, amount: Double) :
            this(paymentType, amount, 0.toDouble(), false, String())

    constructor(paymentType: MobilePaymentType, amount: Double, isChange: Boolean) :
            this(paymentType, amount, 0.toDouble(), isChange, String())
}
