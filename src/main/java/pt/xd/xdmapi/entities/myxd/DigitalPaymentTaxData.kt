/*
 * Holds one nullable BigDecimal tax amount that Gson maps from the JSON key digitalPaymentTax.
 */
package pt.xd.xdmapi.entities.myxd

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class DigitalPaymentTaxData(
        @SerializedName( "digitalPaymentTax")
        val digitalPaymentTax: BigDecimal? )
