/*
 * Defines the numeric product type codes, the subset of them offered for selection, and the
 * mapping from each code to a label string resource. Codes are plain Ints, so callers can pass any
 * value to labelResId, and unknown values fall back to a generic label.
 */
package pt.xd.kitchendisplay.presentation.modifierstyle

import pt.xd.kitchendisplay.R

object ModifierStyleProductTypes {
    /**
     * Codes run contiguously from 0 to 24 with no gaps or repeats.
     */
    object ItemType {
        const val Normal = 0
        const val Weight = 1
        const val Time = 2
        const val Complement = 3
        const val Menu = 4
        const val Service = 5
        const val Pizza = 6
        const val PizzaSubtitle = 7
        const val ComplementScreen = 8
        const val Advance = 9
        const val ShipmentCosts = 10
        const val Fractionated = 11
        const val Comment = 12
        const val ReturnablePackage = 13
        const val InsuranceDeductible = 14
        const val EcoTax = 15
        const val CashIn = 16
        const val CashOut = 17
        const val Composite = 18
        const val Contract = 19
        const val TaxFreeSurety = 20
        const val Issue = 21
        const val Discount = 22
        const val PaymentFee = 23
        const val Tax = 24
    }
    
    /**
     * Follows ascending code order but leaves out Complement (3) and ComplementScreen (8), so
     * those two cannot be picked from this list even though labelResId still names them.
     */
    val selectableTypeIds: List<Int> = listOf(
        ItemType.Normal,
        ItemType.Weight,
        ItemType.Time,
        ItemType.Menu,
        ItemType.Service,
        ItemType.Pizza,
        ItemType.PizzaSubtitle,
        ItemType.Advance,
        ItemType.ShipmentCosts,
        ItemType.Fractionated,
        ItemType.Comment,
        ItemType.ReturnablePackage,
        ItemType.InsuranceDeductible,
        ItemType.EcoTax,
        ItemType.CashIn,
        ItemType.CashOut,
        ItemType.Composite,
        ItemType.Contract,
        ItemType.TaxFreeSurety,
        ItemType.Issue,
        ItemType.Discount,
        ItemType.PaymentFee,
        ItemType.Tax
    )
    
    /**
     * Returns a resource id, not text; productTypeLabel turns it into a string during composition.
     * Each ItemType code, including the two that are not selectable, maps to its own string. Any
     * other Int, such as 25 or -1, falls to the unknown label.
     */
    fun labelResId(typeId: Int): Int = when(typeId) {
        ItemType.Normal -> R.string.item_type_normal
        ItemType.Weight -> R.string.item_type_weight
        ItemType.Time -> R.string.item_type_time
        ItemType.Complement -> R.string.item_type_complement
        ItemType.Menu -> R.string.item_type_menu
        ItemType.Service -> R.string.item_type_service
        ItemType.Pizza -> R.string.item_type_pizza
        ItemType.PizzaSubtitle -> R.string.item_type_pizza_subtitle
        ItemType.ComplementScreen -> R.string.item_type_complement_screen
        ItemType.Advance -> R.string.item_type_advance
        ItemType.ShipmentCosts -> R.string.item_type_shipment_costs
        ItemType.Fractionated -> R.string.item_type_fractionated
        ItemType.Comment -> R.string.item_type_comment
        ItemType.ReturnablePackage -> R.string.item_type_returnable_package
        ItemType.InsuranceDeductible -> R.string.item_type_insurance_deductible
        ItemType.EcoTax -> R.string.item_type_eco_tax
        ItemType.CashIn -> R.string.item_type_cash_in
        ItemType.CashOut -> R.string.item_type_cash_out
        ItemType.Composite -> R.string.item_type_composite
        ItemType.Contract -> R.string.item_type_contract
        ItemType.TaxFreeSurety -> R.string.item_type_tax_free_surety
        ItemType.Issue -> R.string.item_type_issue
        ItemType.Discount -> R.string.item_type_discount
        ItemType.PaymentFee -> R.string.item_type_payment_fee
        ItemType.Tax -> R.string.item_type_tax
        else -> R.string.item_type_unknown
    }
}
