/*
 * Stores server settings as key/value rows in the server_settings SQLite table. SQL_CREATE_QUERY
 * creates the table, getValues turns a setting into ContentValues for writing, and fromCursor
 * reads one row back. The key is kept in the _id column, which is the TEXT primary key, so each
 * key holds at most one row. Keys gathers the key strings that callers use for lookups.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getStringOrDefault

data class MobileServerSettings(
    val key: String,
    val value: String
) {

    object Database {
        const val TABLE_NAME = "server_settings"

        const val COLUMN_ID = "_id"
        const val COLUMN_VALUE = "value"
    }

    companion object {
        /**
         * Both columns are TEXT, and value is a String, so numeric, boolean or colour settings are
         * stored as strings and parsed by whoever reads them.
         */
        const val SQL_CREATE_QUERY =
            "CREATE TABLE ${Database.TABLE_NAME}(${Database.COLUMN_ID} TEXT PRIMARY KEY, ${Database.COLUMN_VALUE} TEXT)"

        /**
         * Puts key into COLUMN_ID and value into COLUMN_VALUE, so the result fills every column of
         * one row.
         */
        fun getValues(obj: MobileServerSettings) = ContentValues().apply {
            put(
                Database.COLUMN_ID,
                obj.key
            )
            put(
                Database.COLUMN_VALUE,
                obj.value
            )
        }

        /**
         * Columns are read by name through getStringOrDefault, so the cursor must select both _id
         * and value. What a missing or null column yields is decided by that extension.
         */
        fun fromCursor(c: Cursor) = MobileServerSettings(
            key = c.getStringOrDefault(
                Database.COLUMN_ID
            ),
            value = c.getStringOrDefault(
                Database.COLUMN_VALUE
            )
        )

        /**
         * Lookups match these strings exactly, and SQLite's default text comparison is
         * case-sensitive. Most keys are lowercase, but DecimalItemPlaces, the quantity decimal
         * keys and the Barcode keys are mixed case, so callers should pass these constants rather
         * than build the names themselves.
         */
        object Keys {
            const val AllowUnknownTables = "allowunknowntables"
            const val AlwaysAskAlternativeTable = "alwaysaskalternativetable"
            const val ApplicationVersion = "applicationversion"
            const val AskNumberPeople = "asknumberpersons"
            const val AssignToMenuOption = "assigntomenu"
            const val AutoInsertSDRItemForCardSeries = "autoinsertsdritemforcardseries"
            const val CancellationReasons = "cancellationreasons"
            const val CanUseSuggestedTip = "canusesuggestedtip"
            const val CurrencyPosition = "currencyposition"
            const val CurrencySymbol = "currencysymbol"
            const val CustomerOrderOnDigitalMenuConfirmation = "customerorderondigitalmenuconfirmation"
            const val DecimalItemPlaces = "DecimalItemPlaces"
            const val IsDemo = "is_demo"
            const val LimitSettingsAccess = "limitsettingsaccess"
            const val MobileDigitalPayment = "mobiledigitalpayment"
            const val SalesQuantityDecimalPlaces = "SalesQuantityDecimalsPlaces"
            const val PurchaseQuantityDecimalPlaces = "PurchaseQuantityDecimalsPlaces"
            const val StockQuantityDecimalPlaces = "StockQuantityDecimalsPlaces"
            const val TranslateConfigFirstPhrase = "translateconfigfirstphrase"
            const val TranslateConfigFirstPhraseRequired = "translateconfigfirstphraserequired"
            const val TranslateConfigOriginalPhrase = "translateconfigoriginalphrase"
            const val TranslateConfigSecondPhrase = "translateconfigsecondtphrase"
            const val TranslateConfigSecondPhraseRequired = "translateconfigsecondtphraserequired"
            const val SuggestedTipValue = "suggestedtipvalue"
            const val UseMessageSystem = "usemessagesystem"
            const val UseShortDescription = "useshortdescription"

            // Five theme colour settings, each stored under its own key.
            object Theme {
                const val Color1 = "color1"
                const val Color2 = "color2"
                const val Color3 = "color3"
                const val Color4 = "color4"
                const val Color5 = "color5"
            }

            // Barcode layout settings come in three groups, value, weight and total value, each
            // with barcode chars, chars and decimal position keys.
            object Barcode {
                const val ValueBarcodeChars = "ValueBarcodeChars"
                const val WeightBarcodeChars = "WeightBarcodeChars"
                const val TotalValueBarcodeChars = "TotalValueBarcodeChars"
                const val ValueChars = "ValueChars"
                const val WeightChars = "WeightChars"
                const val TotalValueChars = "TotalValueChars"
                const val ValueDecimalPosition = "ValueDecimalPosition"
                const val WeightDecimalPosition = "WeightDecimalPosition"
                const val TotalValueDecimalPosition = "TotalValueDecimalPosition"
            }
        }
    }
}
