/*
 * Supplies a fixed map from string resource ids to Portuguese fallback texts for dining zones and
 * order labels, exposed as a no-argument function object that builds a new map on each call.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.kitchendisplay.R

internal object DefaultStringMap : () -> Map<Int, String> {
    /**
     * Format entries take one positional argument: %1$d needs an integer, %1$s any value, so
     * table_number_format with 12 gives "Mesa 12".
     */
    override fun invoke(): Map<Int, String> = mapOf(
        R.string.zone_main_room to "Sala Principal",
        R.string.zone_terrace to "Esplanada",
        R.string.zone_private_room to "Sala Privada",
        R.string.zone_vip to "VIP",
        R.string.zone_takeaway to "Takeaway",
        R.string.delivery_number_format to "Entrega nº %1\$d",
        R.string.takeaway_number_format to "Take Away nº %1\$d",
        R.string.table_format to "Mesa %1\$s",
        R.string.table_number_format to "Mesa %1\$d",
        R.string.card_format to "Cartão %1\$s",
        R.string.card_number_format to "Cartão %1\$d",
        R.string.table_card_format to "Mesa/Cartão %1\$s",
        R.string.table_card_number_format to "Mesa/Cartão %1\$d"
    )
}
