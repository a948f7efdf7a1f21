/*
 * Maps a layout code and an order to the header lines of an order card: a title, a subtitle and a
 * sub-subtitle. Each getter switches on the codes in Layout. Grouped takes its title from the
 * first item and its subtitle from a GroupedCardDisplay model, while the default, split and step
 * layouts use the table description, the user and the formatted order id. Preferences read through
 * the context decide whether identification is shown, whether grouped subtitles are simplified and
 * how the order number is written.
 */
package pt.xd.kitchendisplay.presentation.utils

import android.content.Context

import androidx.preference.PreferenceManager

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Order display layouts and the header texts shown for each of them.
 */
object OrderLayoutConstants {
    // Display modes:
    object Layout {
        const val Default = 0
        const val Grouped = 1
        const val Split = 2
        const val StepColumn = 3
        const val StepRow = 4
        const val StepArticlesColumn = 5
        const val ClientModeNormal = 10
        const val ClientModeSteps = 11
    }

    // Helpers
    object Header {
        /**
         * Grouped needs a non-null content list whose first item has a non-null description, or
         * the index and the !! throw.
         */
        fun getTitle(cxt: Context, layout: Int, order: MobileKitchenOrder): String? = when (layout) {
            // Grouped: show the description of the first item
            Layout.Grouped -> order.content!![0].itemDescription!!
            else -> {
                val showId = PreferenceManager.getDefaultSharedPreferences(cxt).getBoolean("pref_key_showidentification", true)
                // An order with status 2 shows its table even when identification is turned off;
                // otherwise the title is an empty string.
                if (showId || order.status == 2)
                    getTableNomenclature(MobileKitchenOrder.TableNomenclatureOptions.ORIGINAL, order)
                else
                    ""
            }
        }

        /**
         * ORIGINAL returns the order's table description, while FIRST and SECOND return the
         * matching nomenclature field, which may be null.
         */
        fun getTableNomenclature(
            tableNomenclatureOptions: MobileKitchenOrder.TableNomenclatureOptions,
            order: MobileKitchenOrder
        ): String? = when (tableNomenclatureOptions) {
            MobileKitchenOrder.TableNomenclatureOptions.ORIGINAL -> order.getTableDescription()
            MobileKitchenOrder.TableNomenclatureOptions.FIRST -> order.tableFirstNomenclatureDescription
            MobileKitchenOrder.TableNomenclatureOptions.SECOND -> order.tableSecondNomenclatureDescription
        }

        /**
         * The client mode layouts, 10 and 11, and any unknown code get an empty subtitle.
         */
        fun getSubtitle(cxt: Context, layout: Int, order: MobileKitchenOrder, viewFragment: ViewFragment?, showFull: Boolean): String = when (layout) {
            Layout.Grouped -> getGroupedSubtitle(cxt, order, viewFragment, showFull)
            Layout.Default, Layout.Split, Layout.StepColumn, Layout.StepRow, Layout.StepArticlesColumn -> getDefaultSubtitle(order)
            else -> ""
        }

        fun getSubSubtitle(cxt: Context, layout: Int, order: MobileKitchenOrder): String = when (layout) {
            Layout.Default, Layout.Split, Layout.StepColumn, Layout.StepRow, Layout.StepArticlesColumn -> {
                // The mode comes from settings, and formatOrderNumberDisplay sanitizes it before
                // choosing the labelled, hash or plain form.
                val mode = SettingsManager(cxt).orderNumberDisplayMode
                formatOrderNumberDisplay(cxt, order.orderId, mode)
            }
            else -> ""
        }

        /**
         * For example, user 7 named Chef gives "7 - Chef".
         */
        private fun getDefaultSubtitle(order: MobileKitchenOrder): String = "${order.userId} - ${order.userName}"

        private fun getGroupedSubtitle(cxt: Context, order: MobileKitchenOrder, viewFragment: ViewFragment?, showFull: Boolean): String {
            return if (viewFragment != null) {
                getGroupedSubtitleWithFragment(cxt, order, viewFragment, showFull)
            } else {
                getGroupedSubtitleWithoutFragment(cxt, order)
            }
        }

        private fun getGroupedSubtitleWithFragment(
            cxt: Context,
            order: MobileKitchenOrder,
            viewFragment: ViewFragment,
            showFull: Boolean
        ): String {
            // The fragment's get function looks up the original orders behind this grouped card,
            // and the model built from them and the order feeds the subtitle.
            val originals = GroupedCardDisplay.originalOrdersFrom(order, viewFragment::get)
            val model = GroupedCardDisplay.from(order, originals)
            return groupedSubtitleFromDisplay(cxt, model, showFull)
        }

        /**
         * With no fragment, no original orders are known, so the model gets an empty map and
         * showFull is always false.
         */
        private fun getGroupedSubtitleWithoutFragment(cxt: Context, order: MobileKitchenOrder): String =
            groupedSubtitleFromDisplay(cxt, GroupedCardDisplay.from(order, emptyMap()), showFull = false)

        private fun groupedSubtitleFromDisplay(cxt: Context, model: GroupedCardDisplay.Model, showFull: Boolean): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(cxt)
            // Simplification is on when the preference has never been set.
            val simplify = sp.getBoolean("pref_key_simplifygrouped", true)
            return model.subtitle(
                simplifyGrouped = simplify,
                showFull = showFull,
                totalQuantityLabel = cxt.getString(R.string.totalquantity),
                tablesLabel = cxt.getString(R.string.tables),
                differentTablesLabel = cxt.getString(R.string.differenttables),
            )
        }
    }
}
