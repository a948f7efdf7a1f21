/*
 * Holds one catalogue article and moves it between SQLite rows, Android intents and display text,
 * with a different column set for each application id (1, 2 and 6; any other id gets only the id
 * and the name). fromCursor and getValues are mirror images: each application id picks one
 * constructor and one ContentValues layout, and the matching CREATE TABLE string sets which
 * columns exist. Availability lives in a single bit-mask Int, restrictedAvailability, that
 * isUnavailableTo reads and the two setters change by adding or subtracting flag values. The
 * setters first check the current state so that each flag is only ever added once or removed once.
 */
package pt.xd.xdmapi.entities

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import java.io.File
import java.io.Serializable
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getDoubleOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault
import pt.xd.xdmapi.extension.toString
import pt.xd.xdmapi.utils.Utils

/**
 * Serializable so that callXDEditor can put the whole instance into an Intent extra; every
 * non-transient field, including attributes, batchType and serialNumberType, is written along with
 * it.
 */
class MobileItem : Serializable {
    /**
     * Primary key (_id) of the items table; getImageFile dereferences it with !!, so an item
     * without an id cannot produce an image file.
     */
    var id: String? = null
    var name: String? = null
    var shortName: String? = null
    var familyId = 0
    var type = 0
    var purchaseNetPrice = 0.0
    var retailPrice1 = 0.0
    var retailPrice2 = 0.0
    var retailPrice3 = 0.0
    var retailPrice4 = 0.0
    var retailPrice5 = 0.0
    var netPrice1 = 0.0
    var netPrice2 = 0.0
    var netPrice3 = 0.0
    var netPrice4 = 0.0
    var netPrice5 = 0.0
    /**
     * Never read from a cursor column; it is only set when a caller passes a list to the
     * five-argument fromCursor for application 2 or 6.
     */
    var attributes: ArrayList<ItemAttribute>? = null
    /**
     * Read from its own column, while batchType below is supplied by the caller, so the id and the
     * object can disagree if the caller passes a mismatched object.
     */
    var batchTypeId = 0
    var batchType: BatchType? = null
    var serialNumberTypeId = 0
    var serialNumberType: SerialNumberType? = null
    var unitOfSaleShortName: String? = null

    /**
     * Defaults to true, as does groupOnOrders, matching the DEFAULT 1 of their columns, so an item
     * built with the no-argument or two-argument constructor groups unless told otherwise.
     */
    var groupOnAccount = true
    var askPrice = false
    var isVisible = false
    var showComplements = false
    var isFavorite = false
    var groupOnOrders = true
    var askQuantity = false
    /**
     * Bit mask of RestrictedAvailabilityFlags values, e.g. 5 = Sales (1) + Stock (4); change it
     * only through setUnavailabilityTo and setTemporarySaleUnavailability, which keep each bit at
     * 0 or 1.
     */
    var restrictedAvailability = RestrictedAvailabilityFlags.None
    /**
     * Compared with System.currentTimeMillis() in isTemporaryUnavailable, so it holds epoch
     * milliseconds; 0 means the temporary flag has already expired.
     */
    var unavailableUntil = 0L
    /**
     * Set by callers only; no constructor, cursor read or ContentValues layout touches it, so it
     * is not persisted by this class.
     */
    var image: String? = null


    /**
     * Used for every application id other than 1, 2 and 6 and for the id-and-name-only cursor
     * read; all other fields keep their declared defaults.
     */
    constructor(id: String, name: String?) {
        this.id = id
        this.name = name
    }

    /**
     * Layout for application 1 (the orders table): it sets the ordering flags and availability but
     * leaves purchaseNetPrice, all five net prices, batch and serial data at their defaults.
     */
    constructor(
        id: String,
        name: String?,
        shortName: String?,
        familyId: Int,
        type: Int,
        retailPrice1: Double,
        retailPrice2: Double,
        retailPrice3: Double,
        retailPrice4: Double,
        retailPrice5: Double,
        askPrice: Boolean,
        isVisible: Boolean,
        showComplements: Boolean,
        isFavorite: Boolean,
        groupOnOrders: Boolean,
        askQuantity: Boolean,
        restrictedAvailability: Int,
        unavailableUntil: Long
    ) {
        this.id = id
        this.name = name
        this.shortName = shortName
        this.familyId = familyId
        this.type = type
        this.retailPrice1 = retailPrice1
        this.retailPrice2 = retailPrice2
        this.retailPrice3 = retailPrice3
        this.retailPrice4 = retailPrice4
        this.retailPrice5 = retailPrice5

        this.askPrice = askPrice
        this.isVisible = isVisible
        this.showComplements = showComplements
        this.isFavorite = isFavorite
        this.groupOnOrders = groupOnOrders
        this.askQuantity = askQuantity
        this.restrictedAvailability = restrictedAvailability
        this.unavailableUntil = unavailableUntil
    }

    /**
     * Layout for applications 2 and 6: prices, batch and serial-number data, while askPrice,
     * isVisible and the other ordering flags and the availability fields keep their defaults.
     */
    constructor(
        id: String,
        name: String?,
        shortName: String?,
        familyId: Int,
        type: Int,
        purchaseNetPrice: Double,
        retailPrice1: Double,
        retailPrice2: Double,
        retailPrice3: Double,
        retailPrice4: Double,
        retailPrice5: Double,
        netPrice1: Double,
        netPrice2: Double,
        netPrice3: Double,
        netPrice4: Double,
        netPrice5: Double,
        attributes: ArrayList<ItemAttribute>?,
        batchTypeId: Int,
        batchType: BatchType?,
        serialNumberTypeId: Int,
        serialNumberType: SerialNumberType?,
        groupOnAccount: Boolean,
        unitOfSaleShortName: String?
    ) {
        this.id = id
        this.name = name
        this.shortName = shortName
        this.familyId = familyId
        this.type = type
        this.purchaseNetPrice = purchaseNetPrice
        this.retailPrice1 = retailPrice1
        this.retailPrice2 = retailPrice2
        this.retailPrice3 = retailPrice3
        this.retailPrice4 = retailPrice4
        this.retailPrice5 = retailPrice5
        this.netPrice1 = netPrice1
        this.netPrice2 = netPrice2
        this.netPrice3 = netPrice3
        this.netPrice4 = netPrice4
        this.netPrice5 = netPrice5
        this.attributes = attributes
        this.batchTypeId = batchTypeId
        this.batchType = batchType
        this.serialNumberTypeId = serialNumberTypeId
        this.serialNumberType = serialNumberType
        // A false from the cursor overrides the true default, so reading a row that has 0 in
        // grouponaccount turns grouping off.
        this.groupOnAccount = groupOnAccount
        this.unitOfSaleShortName = unitOfSaleShortName
    }

    /**
     * Leaves every field at its declared default, including a null id, so getImageFile and any use
     * of id!! fail until an id is set.
     */
    constructor()

    /**
     * Opens the editor screen for this item; the intent itself comes from Utils.getXDEditorIntent,
     * and this method only adds two extras and starts it.
     */
    fun callXDEditor(
        activity: Activity,
        itemId: Int
    ) {
        val intent = Utils.getXDEditorIntent(activity, this)

        // The receiving activity gets a serialized copy, so edits made there do not change this
        // instance.
        intent.putExtra("item", this)
        intent.putExtra("itemId", itemId)

        // Returns right after starting the activity; it does not wait for a result.
        activity.startActivity(intent)
    }

    /**
     * Returns the expected image path "<dir>/<id>.jpg" without creating or checking the image
     * itself; only the directory is created.
     */
    fun getImageFile(itemsimagespath: String) = File(itemsimagespath).let {
        // The result of mkdirs is ignored, so if the directory cannot be created the returned File
        // simply points into a missing folder.
        if (!it.exists()) it.mkdirs()

        // Throws NullPointerException when id is null, for example after the no-argument
        // constructor.
        File(it, "${id!!}.jpg")
    }

    /**
     * Builds a multi-line, localised summary: each label comes from a string resource, each price
     * is formatted with decimalItemPlaces decimals and followed directly by currencySymbol, e.g.
     * "1.50€". Only netPrice1 of the five net prices is included, and the last line has no
     * trailing newline.
     */
    fun toString(cxt: Context, currencySymbol: String, decimalItemPlaces: Int): String =
        "${cxt.getString(R.string.itemid)}: $id\n" +
            "${cxt.getString(R.string.name)}: $name\n" +
            "${cxt.getString(R.string.purchaseprice)}: ${
                purchaseNetPrice.toString(
                    decimalItemPlaces,
                    false
                )
            }$currencySymbol\n" +
            "${cxt.getString(R.string.retailprice)} 1: ${
                retailPrice1.toString(
                    decimalItemPlaces,
                    false
                )
            }$currencySymbol\n" +
            "${cxt.getString(R.string.retailprice)} 2: ${
                retailPrice2.toString(
                    decimalItemPlaces,
                    false
                )
            }$currencySymbol\n" +
            "${cxt.getString(R.string.retailprice)} 3: ${
                retailPrice3.toString(
                    decimalItemPlaces,
                    false
                )
            }$currencySymbol\n" +
            "${cxt.getString(R.string.retailprice)} 4: ${
                retailPrice4.toString(
                    decimalItemPlaces,
                    false
                )
            }$currencySymbol\n" +
            "${cxt.getString(R.string.retailprice)} 5: ${
                retailPrice5.toString(
                    decimalItemPlaces,
                    false
                )
            }$currencySymbol\n" +
            "${cxt.getString(R.string.netprice1)} : ${
                netPrice1.toString(
                    decimalItemPlaces,
                    false
                )
            }$currencySymbol"

    /**
     * Gets a value indicating if this article is unavailable to the specified document
     * @param docType 0=sales, 1=purchases, 3=stock; any other value is never restricted
     */
    fun isUnavailableTo(docType: Int) = when(docType) {
        // `and` binds tighter than `!=` in Kotlin, so this reads (mask and Sales) != 0; sales are
        // blocked by either the permanent Sales bit or an unexpired temporary flag, e.g. mask 8
        // with unavailableUntil in the future gives true even though bit 1 is clear.
        0 -> isTemporaryUnavailable() || restrictedAvailability and RestrictedAvailabilityFlags.Sales != 0
        1 -> restrictedAvailability and RestrictedAvailabilityFlags.Purchases != 0
        // Document type 2 is never restricted, and setUnavailabilityTo has no branch for it
        // either.
        2 -> false
        3 -> restrictedAvailability and RestrictedAvailabilityFlags.Stock != 0
        else -> false
    }

    /**
     * Both conditions are needed: with mask 8 and unavailableUntil = now - 1 this is false, so the
     * SalesTemporarily bit can stay set after it has expired without blocking sales.
     */
    fun isTemporaryUnavailable() =
        restrictedAvailability and RestrictedAvailabilityFlags.SalesTemporarily != 0 &&
                System.currentTimeMillis() < unavailableUntil


    /**
     * Adds or subtracts one flag, based on the current state, instead of using `or`/`and inv()`;
     * the guard on each branch is what stops a set bit being added twice or a clear bit being
     * subtracted. Document types other than 0, 1 and 3 are silently ignored.
     */
    fun setUnavailabilityTo(docType: Int, value: Boolean) {
        when (docType) {
            // While a temporary block is active, isUnavailableTo(0) is true whatever the Sales bit
            // is, so the comparison says nothing about that bit. Example: mask 8, not expired,
            // value false; without !isTemporaryUnavailable() it would subtract 1 and leave 7,
            // wrongly setting Purchases and Stock.
            0 -> if (isUnavailableTo(docType) != value && !isTemporaryUnavailable())
                // Reached only when the Sales bit is currently the opposite of value, e.g. mask 2
                // and value true gives 2 + 1 = 3.
                restrictedAvailability += if (value) RestrictedAvailabilityFlags.Sales else -RestrictedAvailabilityFlags.Sales

            // Purchases has no temporary variant, so the current state of bit 2 alone decides;
            // mask 3 with value false gives 3 - 2 = 1.
            1 -> if (isUnavailableTo(docType) != value)
                restrictedAvailability += if (value) RestrictedAvailabilityFlags.Purchases else -RestrictedAvailabilityFlags.Purchases

            // Same pattern for bit 4; mask 4 with value true is left unchanged because
            // isUnavailableTo(3) already equals value.
            3 -> if (isUnavailableTo(docType) != value)
                restrictedAvailability += if (value) RestrictedAvailabilityFlags.Stock else -RestrictedAvailabilityFlags.Stock
        }
    }

    /**
     * Toggles only bit 8 and leaves unavailableUntil alone, so callers must also set
     * unavailableUntil to a future time for the block to take effect.
     */
    fun setTemporarySaleUnavailability(value: Boolean) {
        // Tests the raw bit, not isTemporaryUnavailable(), so an expired but still set flag counts
        // as set: mask 9 with value false gives 9 - 8 = 1.
        if ((restrictedAvailability and RestrictedAvailabilityFlags.SalesTemporarily != 0) != value)
            restrictedAvailability += if (value) RestrictedAvailabilityFlags.SalesTemporarily else -RestrictedAvailabilityFlags.SalesTemporarily
    }

    /**
     * Class to store the possible movement types
     */
    object MovementType {
        /**
         * These values are not referenced by this class.
         */
        const val Entry = 1
        const val Exit = 2
        /**
         * Numerically equal to Entry or Exit combined bitwise (1 or 2 = 3).
         */
        const val EntryAndExit = 3
    }

    /**
     * The values stored in the type field and column; the isComplement, isPizza, isMenu and
     * isComplex helpers below compare against them.
     */
    object Type {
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
        const val Composite = 18
        const val Discount = 22
        const val Tax = 24
    }

    /**
     * Powers of two so that they can be combined in restrictedAvailability without overlapping.
     */
    object RestrictedAvailabilityFlags {
        const val None = 0
        const val Sales = 1
        const val Purchases = 2
        const val Stock = 4
        /**
         * Unlike the other three bits, only counts as a block while System.currentTimeMillis() is
         * below unavailableUntil.
         */
        const val SalesTemporarily = 8
    }


    /**
     * Table and column names shared by the CREATE statements, fromCursor and getValues; renaming a
     * constant here renames it in all three at once.
     */
    object Database {
        const val TABLE_NAME = "items"
        /**
         * Name of the index created by SQL_NAME_INDEX_QUERY.
         */
        const val NAME_INDEX_NAME = "items_name"
        /**
         * "_id" as the key column follows the Android convention that cursor-based adapters look
         * for.
         */
        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_SHORTNAME = "shortname"
        const val COLUMN_FAMILY_ID = "familyid"
        const val COLUMN_TYPE = "type"

        const val COLUMN_RETAILPRICE1 = "retailprice1"
        const val COLUMN_RETAILPRICE2 = "retailprice2"
        const val COLUMN_RETAILPRICE3 = "retailprice3"
        const val COLUMN_RETAILPRICE4 = "retailprice4"
        const val COLUMN_RETAILPRICE5 = "retailprice5"

        const val COLUMN_NETPRICE1 = "netprice1"
        const val COLUMN_NETPRICE2 = "netprice2"
        const val COLUMN_NETPRICE3 = "netprice3"
        const val COLUMN_NETPRICE4 = "netprice4"
        const val COLUMN_NETPRICE5 = "netprice5"

        const val COLUMN_PURCHASE_NET_PRICE = "purchasenetprice"
        const val COLUMN_ASK_PRICE = "askprice"
        const val COLUMN_IS_VISIBLE = "isvisible"
        const val COLUMN_SHOW_COMPLEMENTS = "showcomplements"
        const val COLUMN_IS_FAVORITE = "isfavorite"
        const val COLUMN_GROUP_ON_ORDERS = "grouponorders"
        const val COLUMN_ASK_QUANTITY = "askquantity"
        const val COLUMN_RESTRICTEDAVAILABILITY = "restrictedavailability"
        const val COLUMN_UNAVAILABLEUNTIL = "unavailableuntil"
        const val COLUMN_BATCH_TYPE_ID = "batchtypeid"
        const val COLUMN_SERIAL_NUMBER_TYPE_ID = "serialnumbertypeid"
        const val COLUMN_GROUP_ON_ACCOUNT = "grouponaccount"
        const val COLUMN_UNIT_OF_SALE_SHORTNAME = "unitofsaleshortname"

    }


    companion object {
        /**
         * Carries its own trailing comma and space, so it can only follow a column that is not the
         * last one; each statement therefore spells out its final column by hand.
         */
        private const val SQL_REAL_SUFFIX = " REAL, "

        /**
         * Full table for application 2, holding exactly the columns that getValues writes for 2.
         * REAL price columns have no DEFAULT and stay NULL when not supplied. Plain CREATE TABLE
         * fails if the table already exists.
         */
        const val SQL_CREATE_QUERY_ITEMS = "CREATE TABLE ${Database.TABLE_NAME}(" +
                "${Database.COLUMN_ID} TEXT PRIMARY KEY, " +
                "${Database.COLUMN_NAME} TEXT, " +
                "${Database.COLUMN_SHORTNAME} TEXT, " +
                "${Database.COLUMN_FAMILY_ID} INTEGER DEFAULT 0, " +
                "${Database.COLUMN_TYPE} INTEGER DEFAULT 0, " +

                "${Database.COLUMN_PURCHASE_NET_PRICE}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_RETAILPRICE1}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_RETAILPRICE2}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_RETAILPRICE3}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_RETAILPRICE4}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_RETAILPRICE5}$SQL_REAL_SUFFIX" +

                "${Database.COLUMN_NETPRICE1}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_NETPRICE2}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_NETPRICE3}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_NETPRICE4}$SQL_REAL_SUFFIX" +
                "${Database.COLUMN_NETPRICE5}$SQL_REAL_SUFFIX" +

                "${Database.COLUMN_IS_VISIBLE} INTEGER DEFAULT 0, " +

                "${Database.COLUMN_BATCH_TYPE_ID} INTEGER DEFAULT 0, " +
                "${Database.COLUMN_SERIAL_NUMBER_TYPE_ID} INTEGER DEFAULT 0, " +
                "${Database.COLUMN_GROUP_ON_ACCOUNT} INTEGER DEFAULT 1, " +
                "${Database.COLUMN_UNIT_OF_SALE_SHORTNAME} TEXT)"


        /**
         * MobilePOS has a limited version of this query
         */
        const val SQL_CREATE_QUERY_MOBILE_POS = "CREATE TABLE ${Database.TABLE_NAME}(" +
                    "${Database.COLUMN_ID} TEXT PRIMARY KEY, " +
                    "${Database.COLUMN_NAME} TEXT, " +
                    "${Database.COLUMN_SHORTNAME} TEXT, " +
                    "${Database.COLUMN_FAMILY_ID} INTEGER DEFAULT 0, " +
                    "${Database.COLUMN_TYPE} INTEGER DEFAULT 0, " +

                    "${Database.COLUMN_PURCHASE_NET_PRICE}$SQL_REAL_SUFFIX" +
                    "${Database.COLUMN_RETAILPRICE1}$SQL_REAL_SUFFIX" +
                    "${Database.COLUMN_RETAILPRICE2}$SQL_REAL_SUFFIX" +
                    "${Database.COLUMN_RETAILPRICE3}$SQL_REAL_SUFFIX" +
                    "${Database.COLUMN_RETAILPRICE4}$SQL_REAL_SUFFIX" +
                    "${Database.COLUMN_RETAILPRICE5}$SQL_REAL_SUFFIX" +

                    "${Database.COLUMN_IS_VISIBLE} INTEGER DEFAULT 0, " +

                    "${Database.COLUMN_BATCH_TYPE_ID} INTEGER DEFAULT 0, " +
                    "${Database.COLUMN_SERIAL_NUMBER_TYPE_ID} INTEGER DEFAULT 0, " +
                "${Database.COLUMN_GROUP_ON_ACCOUNT} INTEGER DEFAULT 1)"


        /**
         * Table for application 1, with the ordering flags and availability columns that getValues
         * writes for 1. IF NOT EXISTS makes running it a second time harmless, unlike the two
         * statements above.
         */
        const val SQL_CREATE_QUERY_XD_ORDERS =
            "CREATE TABLE IF NOT EXISTS ${Database.TABLE_NAME}(" +
                    "${Database.COLUMN_ID} TEXT PRIMARY KEY," +
                    "${Database.COLUMN_NAME} TEXT," +
                    "${Database.COLUMN_SHORTNAME} TEXT," +
                    "${Database.COLUMN_FAMILY_ID} INTEGER DEFAULT 0," +
                    "${Database.COLUMN_TYPE} INTEGER DEFAULT 0," +

                    "${Database.COLUMN_RETAILPRICE1} REAL," +
                    "${Database.COLUMN_RETAILPRICE2} REAL," +
                    "${Database.COLUMN_RETAILPRICE3} REAL," +
                    "${Database.COLUMN_RETAILPRICE4} REAL," +
                    "${Database.COLUMN_RETAILPRICE5} REAL," +

                    "${Database.COLUMN_ASK_PRICE} INTEGER DEFAULT 0," +
                    "${Database.COLUMN_IS_VISIBLE} INTEGER DEFAULT 0," +
                    "${Database.COLUMN_SHOW_COMPLEMENTS} INTEGER DEFAULT 0," +
                    "${Database.COLUMN_IS_FAVORITE} INTEGER DEFAULT 0," +
                    "${Database.COLUMN_GROUP_ON_ORDERS} INTEGER DEFAULT 1," +
                    "${Database.COLUMN_ASK_QUANTITY} INTEGER DEFAULT 0," +
                    "${Database.COLUMN_RESTRICTEDAVAILABILITY} INTEGER DEFAULT 0, " +
                    "${Database.COLUMN_UNAVAILABLEUNTIL} INTEGER DEFAULT 0)"

        /**
         * Index on name for lookups and sorting by name; IF NOT EXISTS lets it run on every start.
         */
        const val SQL_NAME_INDEX_QUERY =
            "CREATE INDEX IF NOT EXISTS ${Database.NAME_INDEX_NAME} ON ${Database.TABLE_NAME} (${Database.COLUMN_NAME});"

        // Any type other than 0 only reads the id and the name
        fun fromCursor(c: Cursor, applicationId: Int, type: Int = 0): MobileItem =

            if (type == 0)
             /**
              * Full read with no attributes, batch type or serial-number type, so for application
              * 2 or 6 those three object fields stay null even when their id columns are set.
              */
             fromCursor(c, applicationId, null, null, null)
            else
                MobileItem(
                    c.getStringOrDefault(Database.COLUMN_ID),
                    c.getNullableStringOrDefault(Database.COLUMN_NAME)
                )

        /**
         * The cursor must already be positioned on a row; the applicationId here picks the
         * constructor and the columns read, so it must match the table layout used to write the
         * row.
         */
        fun fromCursor(
            c: Cursor,
            applicationId: Int,
            attributes: ArrayList<ItemAttribute>?,
            batchType: BatchType?,
            serialNumberType: SerialNumberType?
        ): MobileItem = when (applicationId) {

            // Application 1 reads the orders-table columns; the attributes, batchType and
            // serialNumberType arguments are ignored on this branch.
            1 -> MobileItem(
                c.getStringOrDefault(Database.COLUMN_ID),
                c.getNullableStringOrDefault(Database.COLUMN_NAME),
                c.getNullableStringOrDefault(Database.COLUMN_SHORTNAME),
                c.getIntOrDefault(Database.COLUMN_FAMILY_ID),
                c.getIntOrDefault(Database.COLUMN_TYPE),

                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE1),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE2),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE3),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE4),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE5),

                c.getBooleanOrDefault(Database.COLUMN_ASK_PRICE),
                c.getBooleanOrDefault(Database.COLUMN_IS_VISIBLE),
                c.getBooleanOrDefault(Database.COLUMN_SHOW_COMPLEMENTS),
                c.getBooleanOrDefault(Database.COLUMN_IS_FAVORITE),
                c.getBooleanOrDefault(Database.COLUMN_GROUP_ON_ORDERS),
                c.getBooleanOrDefault(Database.COLUMN_ASK_QUANTITY),
                c.getIntOrDefault(Database.COLUMN_RESTRICTEDAVAILABILITY),
                c.getLongOrDefault(Database.COLUMN_UNAVAILABLEUNTIL)
            )

            // Applications 2 and 6 share one read even though the application 6 table
            // (SQL_CREATE_QUERY_MOBILE_POS) has no net-price or unit-of-sale columns; those values
            // depend on how the OrDefault helpers handle such columns.
            2, 6 -> MobileItem(
                c.getStringOrDefault(Database.COLUMN_ID),
                c.getNullableStringOrDefault(Database.COLUMN_NAME),
                c.getNullableStringOrDefault(Database.COLUMN_SHORTNAME),
                c.getIntOrDefault(Database.COLUMN_FAMILY_ID),
                c.getIntOrDefault(Database.COLUMN_TYPE),

                c.getDoubleOrDefault(Database.COLUMN_PURCHASE_NET_PRICE),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE1),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE2),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE3),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE4),
                c.getDoubleOrDefault(Database.COLUMN_RETAILPRICE5),

                c.getDoubleOrDefault(Database.COLUMN_NETPRICE1),
                c.getDoubleOrDefault(Database.COLUMN_NETPRICE2),
                c.getDoubleOrDefault(Database.COLUMN_NETPRICE3),
                c.getDoubleOrDefault(Database.COLUMN_NETPRICE4),
                c.getDoubleOrDefault(Database.COLUMN_NETPRICE5),

                attributes,
                c.getIntOrDefault(Database.COLUMN_BATCH_TYPE_ID),
                batchType,
                c.getIntOrDefault(Database.COLUMN_SERIAL_NUMBER_TYPE_ID),
                serialNumberType,
                c.getBooleanOrDefault(Database.COLUMN_GROUP_ON_ACCOUNT),
                c.getNullableStringOrDefault(Database.COLUMN_UNIT_OF_SALE_SHORTNAME)
            )

            else -> MobileItem(
                c.getStringOrDefault(Database.COLUMN_ID),
                c.getNullableStringOrDefault(Database.COLUMN_NAME)
            )
        }

        /**
         * Gets the ContentValues for a certain item depending on the application
         */
        fun getValues(obj: MobileItem, application: Int): ContentValues {
            // One new ContentValues per call; keys not put for an application are left out, so in
            // an update those columns keep their stored values.
            val values = ContentValues()

            // Each branch writes exactly the columns of its own CREATE statement: 1 matches
            // SQL_CREATE_QUERY_XD_ORDERS, 2 matches SQL_CREATE_QUERY_ITEMS, 6 matches
            // SQL_CREATE_QUERY_MOBILE_POS.
            when (application) {
                1 -> {
                    values.put(Database.COLUMN_ID, obj.id)
                    values.put(Database.COLUMN_NAME, obj.name)
                    values.put(Database.COLUMN_SHORTNAME, obj.shortName)
                    values.put(Database.COLUMN_FAMILY_ID, obj.familyId)
                    values.put(Database.COLUMN_TYPE, obj.type)

                    values.put(Database.COLUMN_RETAILPRICE1, obj.retailPrice1)
                    values.put(Database.COLUMN_RETAILPRICE2, obj.retailPrice2)
                    values.put(Database.COLUMN_RETAILPRICE3, obj.retailPrice3)
                    values.put(Database.COLUMN_RETAILPRICE4, obj.retailPrice4)
                    values.put(Database.COLUMN_RETAILPRICE5, obj.retailPrice5)

                    values.put(Database.COLUMN_ASK_PRICE, obj.askPrice)
                    values.put(Database.COLUMN_IS_VISIBLE, obj.isVisible)
                    values.put(Database.COLUMN_SHOW_COMPLEMENTS, obj.showComplements)
                    values.put(Database.COLUMN_IS_FAVORITE, obj.isFavorite)
                    values.put(Database.COLUMN_GROUP_ON_ORDERS, obj.groupOnOrders)
                    values.put(Database.COLUMN_ASK_QUANTITY, obj.askQuantity)
                    values.put(Database.COLUMN_RESTRICTEDAVAILABILITY, obj.restrictedAvailability)
                    values.put(Database.COLUMN_UNAVAILABLEUNTIL, obj.unavailableUntil)
                }

                2 -> {
                    values.put(Database.COLUMN_ID, obj.id)
                    values.put(Database.COLUMN_NAME, obj.name)
                    values.put(Database.COLUMN_SHORTNAME, obj.shortName)
                    values.put(Database.COLUMN_FAMILY_ID, obj.familyId)
                    values.put(Database.COLUMN_TYPE, obj.type)

                    values.put(Database.COLUMN_PURCHASE_NET_PRICE, obj.purchaseNetPrice)
                    values.put(Database.COLUMN_RETAILPRICE1, obj.retailPrice1)
                    values.put(Database.COLUMN_RETAILPRICE2, obj.retailPrice2)
                    values.put(Database.COLUMN_RETAILPRICE3, obj.retailPrice3)
                    values.put(Database.COLUMN_RETAILPRICE4, obj.retailPrice4)
                    values.put(Database.COLUMN_RETAILPRICE5, obj.retailPrice5)

                    values.put(Database.COLUMN_NETPRICE1, obj.netPrice1)
                    values.put(Database.COLUMN_NETPRICE2, obj.netPrice2)
                    values.put(Database.COLUMN_NETPRICE3, obj.netPrice3)
                    values.put(Database.COLUMN_NETPRICE4, obj.netPrice4)
                    values.put(Database.COLUMN_NETPRICE5, obj.netPrice5)

                    values.put(Database.COLUMN_IS_VISIBLE, obj.isVisible)
                    values.put(Database.COLUMN_BATCH_TYPE_ID, obj.batchTypeId)
                    values.put(Database.COLUMN_SERIAL_NUMBER_TYPE_ID, obj.serialNumberTypeId)
                    values.put(Database.COLUMN_GROUP_ON_ACCOUNT, obj.groupOnAccount)
                    values.put(Database.COLUMN_UNIT_OF_SALE_SHORTNAME, obj.unitOfSaleShortName)
                }

                // Like 2 but without the net prices and unit of sale, which the MobilePOS table
                // does not have.
                6 -> {
                    values.put(Database.COLUMN_ID, obj.id)
                    values.put(Database.COLUMN_NAME, obj.name)
                    values.put(Database.COLUMN_SHORTNAME, obj.shortName)
                    values.put(Database.COLUMN_FAMILY_ID, obj.familyId)
                    values.put(Database.COLUMN_TYPE, obj.type)

                    values.put(Database.COLUMN_PURCHASE_NET_PRICE, obj.purchaseNetPrice)
                    values.put(Database.COLUMN_RETAILPRICE1, obj.retailPrice1)
                    values.put(Database.COLUMN_RETAILPRICE2, obj.retailPrice2)
                    values.put(Database.COLUMN_RETAILPRICE3, obj.retailPrice3)
                    values.put(Database.COLUMN_RETAILPRICE4, obj.retailPrice4)
                    values.put(Database.COLUMN_RETAILPRICE5, obj.retailPrice5)

                    values.put(Database.COLUMN_IS_VISIBLE, obj.isVisible)
                    values.put(Database.COLUMN_BATCH_TYPE_ID, obj.batchTypeId)
                    values.put(Database.COLUMN_SERIAL_NUMBER_TYPE_ID, obj.serialNumberTypeId)
                    values.put(Database.COLUMN_GROUP_ON_ACCOUNT, obj.groupOnAccount)
                }

                else -> {
                    // Any other application stores only the key and name, matching the
                    // two-argument constructor used by fromCursor's else branch.
                    values.put(Database.COLUMN_ID, obj.id)
                    values.put(Database.COLUMN_NAME, obj.name)
                }
            }

            // A null id is put as a null value; since _id is a TEXT PRIMARY KEY, the insert itself
            // decides what happens then.
            return values
        }

        /**
         * Determines if an item is a complement
         * @param type A values from Item.Type
         */
        fun isComplement(type: Int) =
            type == Type.Complement || type == Type.ComplementScreen

        /**
         * The MobileItem and MobileOrder overloads only pick the type field (type or itemType) and
         * defer to the Int version, so a new type rule needs changing in one place.
         */
        fun isComplement(item: MobileItem) = isComplement(item.type)
        fun isComplement(item: MobileOrder) = isComplement(item.itemType)

        fun isPizza(type: Int) = type == Type.Pizza
        fun isPizza(item: MobileItem) = isPizza(item.type)
        fun isPizza(item: MobileOrder) = isPizza(item.itemType)

        fun isMenu(type: Int) = type == Type.Menu
        fun isMenu(item: MobileItem) = isMenu(item.type)
        fun isMenu(item: MobileOrder) = isMenu(item.itemType)

        /**
         * Menu (4) or Pizza (6); PizzaSubtitle (7) and the complement types are not counted as
         * complex.
         */
        fun isComplex(type: Int) =
            isMenu(type) || isPizza(type)

        fun isComplex(item: MobileOrder) = isComplex(item.itemType)
        fun isComplex(item: MobileItem) = isComplex(item.type)
    }

    /**
     * Picks the retail price tier named by the zone's priceRange: 3 gives retailPrice3, while a
     * null zone, a null priceRange or any value outside 1 to 5 (e.g. 0 or 6) falls back to
     * retailPrice1.
     */
    fun getRetailPriceByMobileBoardZone(mobileBoardZone: MobileBoardZone?) =
        when (mobileBoardZone?.priceRange) {
            1 -> retailPrice1
            2 -> retailPrice2
            3 -> retailPrice3
            4 -> retailPrice4
            5 -> retailPrice5

            else -> retailPrice1
        }

}
