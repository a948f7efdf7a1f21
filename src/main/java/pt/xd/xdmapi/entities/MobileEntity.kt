/*
 * Holds a party record with contact fields, an Address stored as JSON and customer and supplier
 * flags, and maps it to and from a SQLite table. getValues flattens an instance into ContentValues
 * and serializes the address with Gson. fromCursor rebuilds an instance: it parses the address
 * first, then picks a constructor by its type argument. The nested Database object supplies the
 * table, column and index names that the create statements and both mappers share. Each
 * constructor builds on the previous one, and the shortest takes only the id.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

class MobileEntity : Serializable {
    /**
     * Gson reads and writes this field under the JSON key keyId; the database column is _id.
     */
    @SerializedName("keyId")
    var id: String? = null
    var name: String? = null
    var vat: String? = null
    var email: String? = null
    var phone: String? = null
    var mobilePhone: String? = null
    /**
     * Kept as one JSON text column rather than separate columns.
     */
    var address: Address? = null
    /**
     * Left false by every constructor except the nine-argument one, so fromCursor with type 1
     * never sets either flag.
     */
    var isCustomer: Boolean = false
    var isSupplier: Boolean = false

    constructor()

    constructor(id: String) {
        this.id = id
    }

    constructor(
        id: String,
        name: String?,
        vat: String?,
        email: String?,
        phone: String?,
        mobilePhone: String?,
        address: Address?
    ) : this(id) {
        this.name = name
        this.vat = vat
        this.email = email
        this.phone = phone
        this.mobilePhone = mobilePhone
        this.address = address
    }

    constructor(
        id: String,
        name: String?,
        vat: String?,
        email: String?,
        phone: String?,
        mobilePhone: String?,
        address: Address?,
        isCustomer: Boolean,
        isSupplier: Boolean
    ) : this(id, name, vat, email, phone, mobilePhone, address) {
        this.isCustomer = isCustomer
        this.isSupplier = isSupplier
    }

    object Database {
        const val TABLE_NAME: String = "entities"
        const val COLUMN_ID: String = "_id"
        const val COLUMN_NAME: String = "name"
        const val COLUMN_VAT: String = "vat"
        const val COLUMN_EMAIL: String = "email"
        const val COLUMN_PHONE: String = "phone"
        const val COLUMN_MOBILE_PHONE: String = "mobilephone"
        const val COLUMN_ADDRESS: String = "address"
        const val COLUMN_IS_SUPPLIER: String = "issupplier"
        const val COLUMN_IS_CUSTOMER: String = "iscustomer"
        const val COLUMN_LATITUDE: String = "latitude"
        const val COLUMN_LONGITUDE: String = "longitude"

        /**
         * Evaluates to entities_name.
         */
        const val NAME_INDEX_NAME: String = TABLE_NAME + "_" + COLUMN_NAME
    }

    companion object {
        /**
         * A TEXT primary key is not a rowid alias, so SQLite does not generate a value for it. The
         * two flags go in INTEGER columns.
         */
        const val SQL_CREATE_QUERY_MOBILE_ITEMS: String = "CREATE TABLE " + Database.TABLE_NAME + "(" +
                Database.COLUMN_ID + " TEXT PRIMARY KEY," +
                Database.COLUMN_NAME + " TEXT," +
                Database.COLUMN_VAT + " TEXT," +
                Database.COLUMN_EMAIL + " TEXT," +
                Database.COLUMN_PHONE + " TEXT," +
                Database.COLUMN_MOBILE_PHONE + " TEXT," +
                Database.COLUMN_ADDRESS + " TEXT," +
                Database.COLUMN_IS_SUPPLIER + " INTEGER," +
                Database.COLUMN_IS_CUSTOMER + " INTEGER," +
                Database.COLUMN_LATITUDE + " TEXT," +
                Database.COLUMN_LONGITUDE + " TEXT" +
                ")"

        /**
         * IF NOT EXISTS makes a second run do nothing instead of failing; the index is on the name
         * column.
         */
        const val SQL_NAME_INDEX_QUERY: String = "CREATE INDEX IF NOT EXISTS " +
                Database.NAME_INDEX_NAME + " ON " + Database.TABLE_NAME +
                " (" + Database.COLUMN_NAME + ");"

        /**
         * Same text as SQL_CREATE_QUERY_MOBILE_ITEMS under a separate name.
         */
        const val SQL_CREATE_QUERY_MOBILE_POS: String = "CREATE TABLE " + Database.TABLE_NAME + "(" +
            Database.COLUMN_ID + " TEXT PRIMARY KEY," +
            Database.COLUMN_NAME + " TEXT," +
            Database.COLUMN_VAT + " TEXT," +
            Database.COLUMN_EMAIL + " TEXT," +
            Database.COLUMN_PHONE + " TEXT," +
            Database.COLUMN_MOBILE_PHONE + " TEXT," +
            Database.COLUMN_ADDRESS + " TEXT," +
            Database.COLUMN_IS_SUPPLIER + " INTEGER," +
            Database.COLUMN_IS_CUSTOMER + " INTEGER," +
            Database.COLUMN_LATITUDE + " TEXT," +
            Database.COLUMN_LONGITUDE + " TEXT" +
            ")"

        /**
         * The id is put only when it is non-null and non-empty. All other columns are written only
         * when applicationId is 6; any other value yields at most the id. Booleans are bound as 1
         * or 0 in the INTEGER columns. A null address is serialized by Gson as the text null,
         * which fromCursor turns back into a null Address.
         */
        fun getValues(obj: MobileEntity, applicationId: Int): ContentValues {
            val cv = ContentValues()
            if (!obj.id.isNullOrEmpty()) {
                cv.put(Database.COLUMN_ID, obj.id)
            }

            if (applicationId == 6) {
                cv.put(Database.COLUMN_NAME, obj.name)
                cv.put(Database.COLUMN_VAT, obj.vat)
                cv.put(Database.COLUMN_EMAIL, obj.email)
                cv.put(Database.COLUMN_PHONE, obj.phone)
                cv.put(Database.COLUMN_MOBILE_PHONE, obj.mobilePhone)
                cv.put(Database.COLUMN_ADDRESS, Gson().toJson(obj.address))
                cv.put(Database.COLUMN_IS_SUPPLIER, obj.isSupplier)
                cv.put(Database.COLUMN_IS_CUSTOMER, obj.isCustomer)
            }
            return cv
        }

        fun fromCursor(c: Cursor, type: Int): MobileEntity {
            // Parsed once before the type switch so every branch shares it. A missing column,
            // blank text or a parse failure leaves it null; a failure is logged, and the rest of
            // the row is still read.
            var tempAddress: Address? = null
            val addressColumnIndex = c.getColumnIndex(Database.COLUMN_ADDRESS)
            if (addressColumnIndex != -1) {
                val addressString = c.getString(addressColumnIndex)
                if (!addressString.isNullOrEmpty()) {
                    try {
                        tempAddress = Gson().fromJson(addressString, Address::class.java)
                    } catch (e: Exception) {
                        AppLogger.logError(R.string.unexpected_error_converting_database_column, *arrayOf("address"), throwable = e)
                    }
                }
            }

            when (type) {
                // Type 1 uses the seven-argument constructor, so isCustomer and isSupplier stay
                // false whatever the row holds.
                1 -> {
                    return MobileEntity(
                        c.getStringOrDefault(Database.COLUMN_ID),
                        c.getNullableStringOrDefault(Database.COLUMN_NAME),
                        c.getNullableStringOrDefault(Database.COLUMN_VAT),
                        c.getNullableStringOrDefault(Database.COLUMN_EMAIL),
                        c.getNullableStringOrDefault(Database.COLUMN_PHONE),
                        c.getNullableStringOrDefault(Database.COLUMN_MOBILE_PHONE),
                        tempAddress
                    )
                }
                // Type 0 and every other type read the same columns, including both flags.
                0 -> {
                    return MobileEntity(
                        c.getStringOrDefault(Database.COLUMN_ID),
                        c.getNullableStringOrDefault(Database.COLUMN_NAME),
                        c.getNullableStringOrDefault(Database.COLUMN_VAT),
                        c.getNullableStringOrDefault(Database.COLUMN_EMAIL),
                        c.getNullableStringOrDefault(Database.COLUMN_PHONE),
                        c.getNullableStringOrDefault(Database.COLUMN_MOBILE_PHONE),
                        tempAddress,
                        c.getBooleanOrDefault(Database.COLUMN_IS_CUSTOMER),
                        c.getBooleanOrDefault(Database.COLUMN_IS_SUPPLIER)
                    )
                }
                else -> {
                    return MobileEntity(
                        c.getStringOrDefault(Database.COLUMN_ID),
                        c.getNullableStringOrDefault(Database.COLUMN_NAME),
                        c.getNullableStringOrDefault(Database.COLUMN_VAT),
                        c.getNullableStringOrDefault(Database.COLUMN_EMAIL),
                        c.getNullableStringOrDefault(Database.COLUMN_PHONE),
                        c.getNullableStringOrDefault(Database.COLUMN_MOBILE_PHONE),
                        tempAddress,
                        c.getBooleanOrDefault(Database.COLUMN_IS_CUSTOMER),
                        c.getBooleanOrDefault(Database.COLUMN_IS_SUPPLIER)
                    )
                }
            }
        }
    }
}
