/*
 * Maps a payment type between three forms: a row of payment_types, ContentValues for writing that
 * row, and an Android Parcel. getValues and fromCursor line up through the column names in
 * Database, while writeToParcel and Creator line up through a fixed field order. As a Serializable
 * data class, its equality and hashing cover all four constructor properties.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

data class MobilePaymentType(
        var id: Int,
        var name: String?,
        var paymentMechanism: String?,
        var requiresExchange: Boolean
) : Parcelable, java.io.Serializable {
    companion object {

        /**
         * Every part is const, so this compiles to one literal: CREATE TABLE IF NOT EXISTS
         * payment_types(_id INTEGER PRIMARY KEY,name TEXT,paymentmechanism TEXT,requiresexchange
         * INTEGER DEFAULT 0). Because of IF NOT EXISTS, a column added here never reaches a table
         * that already exists.
         */
        const val SQL_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " +
            Database.TABLE_NAME + "(" +
            Database.COLUMN_ID + " INTEGER PRIMARY KEY," +
            Database.COLUMN_NAME + " TEXT," +
            Database.COLUMN_PAYMENT_MECHANISM + " TEXT," +
            Database.COLUMN_REQUIRES_EXCHANGE + " INTEGER DEFAULT 0" +
            ")"

        @JvmField
        val CREATOR: Parcelable.Creator<MobilePaymentType> = Creator()

        fun getValues(obj: MobilePaymentType): ContentValues {
            return ContentValues().apply {
                put(Database.COLUMN_ID, obj.id)
                put(Database.COLUMN_NAME, obj.name)
                put(Database.COLUMN_PAYMENT_MECHANISM, obj.paymentMechanism)
                put(Database.COLUMN_REQUIRES_EXCHANGE, obj.requiresExchange)
            }
        }

        fun fromCursor(c: Cursor): MobilePaymentType {
            return MobilePaymentType(
                c.getIntOrDefault(Database.COLUMN_ID),
                c.getNullableStringOrDefault(Database.COLUMN_NAME),
                c.getNullableStringOrDefault(Database.COLUMN_PAYMENT_MECHANISM),
                c.getBooleanOrDefault(Database.COLUMN_REQUIRES_EXCHANGE)
            )
        }
    }

    /**
     * The write order must match the reads in Creator.createFromParcel. The Boolean travels as an
     * Int: true writes 1, which reads back as 1 != 0, giving true.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
        out.writeString(paymentMechanism)
        out.writeInt(if (requiresExchange) 1 else 0)
    }

    object Database {
        const val TABLE_NAME = "payment_types"

        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_PAYMENT_MECHANISM = "paymentmechanism"
        const val COLUMN_REQUIRES_EXCHANGE = "requiresexchange"
    }

    class Creator : Parcelable.Creator<MobilePaymentType> {
        override fun createFromParcel(parcel: Parcel):
            MobilePaymentType =
            with(parcel) {
                MobilePaymentType(readInt(), readString(), readString(), readInt() != 0)
            }

        override fun newArray(size: Int): Array<MobilePaymentType?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
