/*
 * Holds operation settings; every field is nullable and defaults to null, so callers may set any
 * subset.
 */
package pt.xd.kitchendisplay.presentation.ui.support

data class KdsOperationConfigBackup(
    val beep: Boolean? = null,
    val checkAllChildren: Boolean? = null,
    val alsoRemoveOriginal: Boolean? = null,
    val handleComplementsAsIndependentItems: Boolean? = null,
    val printItemsOnOneTicket: Boolean? = null,
    val language: String? = null,
    val refreshTimeSeconds: Int? = null,
    val colorArticlesByTime: Boolean? = null,
    val colorCardBackground: Boolean? = null,
    val colorArticlesGreen: Long? = null,
    val colorArticlesYellow: Long? = null,
    val colorArticlesRed: Long? = null,
    val timeThresholdWarning: Int? = null,
    val timeThresholdCritical: Int? = null,
    val completeOrderAction: String? = null,
    val transferActionMode: String? = null,
    val anulationActionMode: String? = null,
    val clientModeType: String? = null,
    val clientModeExpirationMinutes: Int? = null
)
