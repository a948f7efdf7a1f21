/*
 * Holds a flat set of display settings as one immutable value (four text options, twenty-four
 * on/off flags, two Float size multipliers and one Long), with no logic of its own beyond what a
 * Kotlin data class generates.
 */
package pt.xd.kitchendisplay.presentation.ui.support

/**
 * Each of the thirty-one properties is nullable and defaults to null, so an instance can be built
 * from any subset of named arguments, and an unset field stays distinguishable from false or zero.
 * For example, passing only fontSizeMultiplier = 1.5f leaves the other thirty null. The generated
 * equals, hashCode and copy compare and carry these nulls like any other value.
 */
data class KdsInterfaceConfigBackup(
    val theme: String? = null,
    val orderByPreparationTime: Boolean? = null,
    val prepareProductsByTime: Boolean? = null,
    val forceOrderByTime: Boolean? = null,
    val orderSortAscending: Boolean? = null,
    val timerDisplayMode: String? = null,
    val showIdentification: Boolean? = null,
    val showExtenderType: Boolean? = null,
    val showCustomerName: Boolean? = null,
    val showExtraInfo: Boolean? = null,
    val showOrderNumber: Boolean? = null,
    val orderNumberDisplayMode: String? = null,
    val showEmployee: Boolean? = null,
    val voidPriority: Boolean? = null,
    val simplifyGrouped: Boolean? = null,
    val showShortDescription: Boolean? = null,
    val shouldGroup: Boolean? = null,
    val showTableInGrouped: Boolean? = null,
    val swapTimeTable: Boolean? = null,
    val fontSizeMultiplier: Float? = null,
    val showArticles: Boolean? = null,
    val showDeliveryTime: Boolean? = null,
    val showDeliveryDate: Boolean? = null,
    val orderByDeliveryTime: Boolean? = null,
    val identificationMode: String? = null,
    val orderFontSizeMultiplier: Float? = null,
    val standardViewStepBehavior: Boolean? = null,
    val groupOrdersByTable: Boolean? = null,
    val tableAdditionHighlightColor: Long? = null,
    val strikethroughOnComplete: Boolean? = null,
    val showTopBarClock: Boolean? = null
)
