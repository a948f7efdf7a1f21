/*
 * Models a user's contact details and permission flags, moves the object between Android
 * components through a Parcel, and maps it to and from a local "users" table. writeToParcel and
 * Creator.createFromParcel must handle the fields in the same order, because a Parcel is read back
 * by position. On the database side, getValues and fromCursor each take a numeric code that picks
 * how many columns to touch. The two CREATE statements define a narrow six-column table and a wide
 * table holding every flag.
 */
package pt.xd.xdmapi.entities

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import java.io.File
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault
import pt.xd.xdmapi.utils.Utils

/**
 * Every property is a mutable var with a default, so partial rows can be built with named
 * arguments. canMakeOffers is the only nullable flag, and its null state survives parceling. email
 * and image have no database column here, so getValues never stores them.
 */
data class MobileUser (
    var id: Int = 0,
    var name: String? = "",
    var password: String? = null,
    var mobilePhone: String? = null,
    var phone: String? = null,
    var email: String? = null,
    var isSupervisor: Boolean = false,
    var canVoidOrders: Boolean = false,
    var canCloseAccount: Boolean = false,
    var canTransfer: Boolean = false,
    var canMakeDiscounts: Boolean = false,
    var canMakePartialPayments: Boolean = false,
    var canChangeSettings: Boolean = false,
    var canRenameTable: Boolean = false,
    var image: String? = null,
    var canMakeOffers: Boolean? = null,
    var isVisibleInMobilePos: Boolean = true
) : Parcelable {

    /**
     * @return Users short name , First name char + . + last name [J. Doe]
     */
    val shortName: String
        get() {
            // A blank name such as "   " yields "", and so does null. Trimming is used only for
            // this check, so later steps still see the original spacing.
            if (name?.trim().isNullOrEmpty()) {
                return ""
            }
            // With no space the whole name comes back, e.g. "Cher" stays "Cher". Otherwise the
            // first character is joined to the text after the last space, e.g. "Ana Maria Silva"
            // becomes "A. Silva". A trailing space gives an empty surname: "John " becomes "J. ".
            return if (name!!.lastIndexOf(" ") == -1) {
                name!!
            } else
                "${name!!.substring(0, 1)}. ${name!!.substring(name!!.lastIndexOf(" ") + 1)}"
        }

    /**
     * The intent comes from Utils. This user is attached as a Parcelable extra under "user", so it
     * is serialized through writeToParcel. The employee value is attached separately under
     * "userId" before the activity starts.
     */
    fun callXDEditor(activity: Activity, employee: Int) {
        val intent: Intent = Utils.getXDEditorIntent(activity, this)
        intent.putExtra("user", this)
        intent.putExtra("userId", employee)
        activity.startActivity(intent)
    }

    /**
     * Resolves through getImageFile, so asking for the path can also create the images directory.
     */
    fun getImagePath(usersimagespath: String): String {
        return getImageFile(usersimagespath).absolutePath
    }

    /**
     * Only the directory is created; the image file itself is never written. The result of mkdirs
     * is ignored. The file name comes from id alone, so id 42 gives "42.jpg", and two users with
     * the same id share one image file.
     */
    fun getImageFile(usersimagespath: String): File {
        val mediaStorageDir = File(usersimagespath)
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        // Create a media file name
        return File(mediaStorageDir, "$id.jpg")
    }

    /**
     * Returns 0, since no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as ints, 1 for true and 0 for false. Any field added, removed or
     * reordered here must be changed the same way in Creator.createFromParcel, or every later read
     * will shift.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(password)
        parcel.writeString(mobilePhone)
        parcel.writeString(phone)
        parcel.writeString(email)
        parcel.writeInt((if (isSupervisor) 1 else 0))
        parcel.writeInt((if (canVoidOrders) 1 else 0))
        parcel.writeInt((if (canCloseAccount) 1 else 0))
        parcel.writeInt((if (canTransfer) 1 else 0))
        parcel.writeInt((if (canMakeDiscounts) 1 else 0))
        parcel.writeInt((if (canMakePartialPayments) 1 else 0))
        parcel.writeInt((if (canChangeSettings) 1 else 0))
        parcel.writeInt((if (canRenameTable) 1 else 0))
        parcel.writeString(image)
        // The nullable flag is written as a presence int followed by its value. null gives [0],
        // true gives [1, 1] and false gives [1, 0], so this field takes one or two ints.
        if (canMakeOffers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt((if (canMakeOffers!!) 1 else 0))
        }
        parcel.writeInt((if (isVisibleInMobilePos) 1 else 0))
    }

    /**
     * Column names are shared by the CREATE statements, getValues and fromCursor. Renaming one
     * changes all three at once.
     */
    object Database {
        const val TABLE_NAME = "users"
        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_PASSWORD = "password"
        const val COLUMN_MOBILEPHONE = "mobilephone"
        const val COLUMN_PHONE = "phone"
        const val COLUMN_IS_SUPERVISOR = "issupervisor"
        const val COLUMN_CAN_VOID_ORDERS = "canvoidorders"
        const val COLUMN_CAN_CLOSE_ACCOUNT = "cancloseaccount"
        const val COLUMN_CAN_TRANSFER = "cantransfer"
        const val COLUMN_CAN_CHANGE_SETTINGS = "canchangesettings"
        const val COLUMN_CAN_RENAME_TABLE = "canrenametable"
        const val COLUMN_CAN_MAKE_DISCOUNTS = "canmakediscounts"
        const val COLUMN_CAN_MAKE_PARTIAL_PAYMENTS = "canmakepartialpayments"
        const val COLUMN_CAN_MAKE_OFFERS = "canmakeoffers"
        const val COLUMN_IS_VISIBLE_IN_MOBILE_POS = "isvisibleinmobilepos"
    }

    /**
     * Kotlin evaluates constructor arguments left to right, so the positional reads happen in the
     * exact order writeToParcel wrote them. For canMakeOffers, the presence int is read first, and
     * a second int is read only when that flag is non-zero.
     */
    class Creator : Parcelable.Creator<MobileUser> {
        override fun createFromParcel(`in`: Parcel): MobileUser {
            return MobileUser(
                `in`.readInt(),
                `in`.readString(),
                `in`.readString(),
                `in`.readString(),
                `in`.readString(),
                `in`.readString(),
                0 != `in`.readInt(),
                0 != `in`.readInt(),
                0 != `in`.readInt(),
                0 != `in`.readInt(),
                0 != `in`.readInt(),
                0 != `in`.readInt(),
                0 != `in`.readInt(),
                0 != `in`.readInt(),
                `in`.readString(),
                if (`in`.readInt() == 0) null else 0 != `in`.readInt(),
                0 != `in`.readInt()
            )
        }

        /**
         * Returns a nulls-filled array as required by Parcelable.Creator.
         */
        override fun newArray(size: Int): Array<MobileUser?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        /**
         * Narrow schema with no permission flags and no defaults. Its key is declared INT PRIMARY
         * KEY, which in SQLite is not a rowid alias, so omitting the id does not auto-assign one.
         */
        const val SQL_CREATE_QUERY_MOBILE_POS = "CREATE TABLE IF NOT EXISTS ${Database.TABLE_NAME}(" +
                "${Database.COLUMN_ID} INT PRIMARY KEY," +
                "${Database.COLUMN_NAME} TEXT," +
                "${Database.COLUMN_PASSWORD} TEXT," +
                "${Database.COLUMN_MOBILEPHONE} TEXT," +
                "${Database.COLUMN_PHONE} TEXT," +
                "${Database.COLUMN_IS_SUPERVISOR} INTEGER)"

        /**
         * Wide schema. INTEGER PRIMARY KEY makes the id the SQLite rowid, so an insert without an
         * id gets one assigned. Flag defaults match the Kotlin defaults: 0 for permissions and 1
         * for visibility.
         */
        const val SQL_CREATE_QUERY_XD_ORDERS = "CREATE TABLE IF NOT EXISTS ${Database.TABLE_NAME}(" +
                "${Database.COLUMN_ID} INTEGER PRIMARY KEY," +
                "${Database.COLUMN_NAME} TEXT," +
                "${Database.COLUMN_PASSWORD} TEXT," +
                "${Database.COLUMN_MOBILEPHONE} TEXT," +
                "${Database.COLUMN_PHONE} TEXT," +
                "${Database.COLUMN_IS_SUPERVISOR} INTEGER DEFAULT 0," +
                "${Database.COLUMN_CAN_VOID_ORDERS} INTEGER DEFAULT 0," +
                "${Database.COLUMN_CAN_CLOSE_ACCOUNT} INTEGER DEFAULT 0," +
                "${Database.COLUMN_CAN_TRANSFER} INTEGER DEFAULT 0," +
                "${Database.COLUMN_CAN_MAKE_DISCOUNTS} INTEGER DEFAULT 0," +
                "${Database.COLUMN_CAN_MAKE_PARTIAL_PAYMENTS} INTEGER DEFAULT 0," +
                "${Database.COLUMN_CAN_CHANGE_SETTINGS} INTEGER DEFAULT 0," +
                "${Database.COLUMN_CAN_RENAME_TABLE} INTEGER DEFAULT 0," +
                "${Database.COLUMN_CAN_MAKE_OFFERS} INTEGER DEFAULT 0," +
                "${Database.COLUMN_IS_VISIBLE_IN_MOBILE_POS} INTEGER DEFAULT 1)"

        /**
         * An id of 0 is left out so the database can choose the key. Code 6 writes the narrow
         * column set and code 1 writes the full set. Any other code yields only the id, or an
         * empty ContentValues when the id is 0. A null canMakeOffers is put as an explicit null,
         * which overrides the column's DEFAULT 0.
         */
        fun getValues(obj: MobileUser, applicationId: Int): ContentValues {
            val values = ContentValues()
            if (obj.id != 0) {
                values.put(Database.COLUMN_ID, obj.id)
            }
            when (applicationId) {
                6 -> {
                    values.put(Database.COLUMN_NAME, obj.name)
                    values.put(Database.COLUMN_PASSWORD, obj.password)
                    values.put(Database.COLUMN_MOBILEPHONE, obj.mobilePhone)
                    values.put(Database.COLUMN_PHONE, obj.phone)
                    values.put(Database.COLUMN_IS_SUPERVISOR, obj.isSupervisor)
                }
                1 -> {
                    values.put(Database.COLUMN_NAME, obj.name)
                    values.put(Database.COLUMN_PASSWORD, obj.password)
                    values.put(Database.COLUMN_MOBILEPHONE, obj.mobilePhone)
                    values.put(Database.COLUMN_PHONE, obj.phone)
                    values.put(Database.COLUMN_IS_SUPERVISOR, obj.isSupervisor)
                    values.put(Database.COLUMN_CAN_VOID_ORDERS, obj.canVoidOrders)
                    values.put(Database.COLUMN_CAN_CLOSE_ACCOUNT, obj.canCloseAccount)
                    values.put(Database.COLUMN_CAN_TRANSFER, obj.canTransfer)
                    values.put(Database.COLUMN_CAN_MAKE_DISCOUNTS, obj.canMakeDiscounts)
                    values.put(Database.COLUMN_CAN_MAKE_PARTIAL_PAYMENTS, obj.canMakePartialPayments)
                    values.put(Database.COLUMN_CAN_CHANGE_SETTINGS, obj.canChangeSettings)
                    values.put(Database.COLUMN_CAN_RENAME_TABLE, obj.canRenameTable)
                    values.put(Database.COLUMN_CAN_MAKE_OFFERS, obj.canMakeOffers)
                    values.put(Database.COLUMN_IS_VISIBLE_IN_MOBILE_POS, obj.isVisibleInMobilePos)
                }
            }
            return values
        }

        /**
         * Code 1 reads the narrow column set, code 2 reads every flag, and any other code reads
         * only id and name. Fields that are not read keep their constructor defaults.
         */
        fun fromCursor(c: Cursor, type: Int): MobileUser {
            when (type) {
                1 -> {
                    return MobileUser(
                        id = c.getIntOrDefault(Database.COLUMN_ID),
                        name = c.getNullableStringOrDefault(Database.COLUMN_NAME),
                        password = c.getNullableStringOrDefault(Database.COLUMN_PASSWORD),
                        mobilePhone = c.getNullableStringOrDefault(Database.COLUMN_MOBILEPHONE),
                        phone = c.getNullableStringOrDefault(Database.COLUMN_PHONE),
                        isSupervisor = c.getBooleanOrDefault(Database.COLUMN_IS_SUPERVISOR)
                    )
                }
                2 -> {
                    return MobileUser(
                        id = c.getIntOrDefault(Database.COLUMN_ID),
                        name = c.getNullableStringOrDefault(Database.COLUMN_NAME),
                        password = c.getNullableStringOrDefault(Database.COLUMN_PASSWORD),
                        mobilePhone = c.getNullableStringOrDefault(Database.COLUMN_MOBILEPHONE),
                        phone = c.getNullableStringOrDefault(Database.COLUMN_PHONE),
                        isSupervisor = c.getBooleanOrDefault(Database.COLUMN_IS_SUPERVISOR),
                        canVoidOrders = c.getBooleanOrDefault(Database.COLUMN_CAN_VOID_ORDERS),
                        canCloseAccount = c.getBooleanOrDefault(Database.COLUMN_CAN_CLOSE_ACCOUNT),
                        canTransfer = c.getBooleanOrDefault(Database.COLUMN_CAN_TRANSFER),
                        canMakeDiscounts = c.getBooleanOrDefault(Database.COLUMN_CAN_MAKE_DISCOUNTS),
                        canMakePartialPayments = c.getBooleanOrDefault(Database.COLUMN_CAN_MAKE_PARTIAL_PAYMENTS),
                        canChangeSettings = c.getBooleanOrDefault(Database.COLUMN_CAN_CHANGE_SETTINGS),
                        canRenameTable = c.getBooleanOrDefault(Database.COLUMN_CAN_RENAME_TABLE),
                        canMakeOffers = c.getBooleanOrDefault(Database.COLUMN_CAN_MAKE_OFFERS),
                        isVisibleInMobilePos = c.getBooleanOrDefault(Database.COLUMN_IS_VISIBLE_IN_MOBILE_POS, true)
                    )
                }
                else -> {
                    return MobileUser(
                        id = c.getIntOrDefault(Database.COLUMN_ID),
                        name = c.getNullableStringOrDefault(Database.COLUMN_NAME)
                    )
                }
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<MobileUser> = Creator()
    }
}
