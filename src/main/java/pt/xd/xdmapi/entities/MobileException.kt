/*
 * Carries an error code plus optional context (an action object, a description override, a table
 * label and a user id) and turns it into a localized message for the user. Callers build it with
 * one of the constructor overloads, throw or pass it along, and later call toString(Context) to
 * get the text, since the plain toString() returns an empty string. The message builder reads
 * string resources and, for connection failures, the server id of the Application obtained from
 * the context. Code holds the numeric constants the builder switches on, and isCritical singles
 * out three of them.
 */
package pt.xd.xdmapi.entities

import android.content.Context

import pt.xd.xdmapi.R
import pt.xd.xdmapi.utils.Application

open class MobileException : java.lang.Exception {
    /**
     * Stays 0 unless one of the constructors that take a table label is used.
     */
    var userId = 0
    /**
     * The setter is protected, so only this class and subclasses can replace it after
     * construction; the message builder uses it only when its runtime class is exactly
     * MobileAction.
     */
    open var objectContext: Any? = null
        protected set
    var code = 0
    /**
     * When non-null, most codes return this text as it is instead of the resource message; a few
     * codes embed it or ignore it, as noted at each case.
     */
    var description: String? = null
    /**
     * Label used for the table word in messages; if it is null when a message is built, it is
     * filled from R.string.table and kept on this instance for later calls.
     */
    private var tableTranslation: String? = null

    constructor(code: Int) {
        this.code = code
    }

    constructor(code: Int, objectContext: Any?) {
        this.code = code
        this.objectContext = objectContext
    }

    constructor(code: Int, objectContext: Any?, tableTranslation: String, userId: Int) {
        this.code = code
        this.objectContext = objectContext
        this.tableTranslation = tableTranslation
        this.userId = userId
    }

    constructor(code: Int, objectContext: Any?, description: String?) {
        this.code = code
        this.objectContext = objectContext
        this.description = description
    }

    constructor(code: Int, objectContext: Any?, description: String?, tableTranslation: String, userId: Int) {
        this.code = code
        this.objectContext = objectContext
        this.description = description
        this.tableTranslation = tableTranslation
        this.userId = userId
    }

    /**
     * Feeds the no-permission message; the base version returns an empty string whatever the
     * context.
     */
    open fun getUsername(cxt: Context): String? {
        return ""
    }

    fun setTableTranslation(tableTranslation: String) {
        this.tableTranslation = tableTranslation
    }

    @Deprecated("")
    override fun toString(): String {
        return ""
    }

    // Builds the localized message shown to the user for this error code.
    fun toString(cxt: Context?): String? {
        // A null context yields null, not an empty string, so callers must handle both.
        if (cxt == null)
            return null

        // The default is resolved here because it needs a Context, which the constructors don't
        // receive.
        if (tableTranslation == null)
            tableTranslation = cxt.getString(R.string.table)
        val application = Application.get(cxt)

        // Any code not matched below yields null.
        return when (code) {
            Code.TABLE_IS_IN_USE -> description ?: cxt.getString(R.string.tableinuse)

            Code.TABLE_IS_INACTIVE ->
                if (objectContext != null && objectContext!!::class.java == MobileAction::class.java) {
                    if (description != null)
                        // This returns from toString directly, so a description wins over the
                        // built sentence just as in the else branch.
                        return description

                    // Example: tableTranslation "X" and an action whose table is 7 give
                    // tableisempty1 formatted with "X", then " 7 ", then tableisempty2.
                    cxt.getString(R.string.tableisempty1, tableTranslation) + " " + (objectContext as MobileAction).table + " " + cxt.getString(R.string.tableisempty2)
                }
                else {
                    description ?: (cxt.getString(R.string.tableisempty1, tableTranslation) + " " + cxt.getString(R.string.tableisempty2))
                }

            Code.TABLE_IS_EMPTY ->
                if (objectContext != null && objectContext!!::class.java == MobileAction::class.java) {
                    if (description != null)
                        return description

                    // Same shape as the inactive case, but the sentence ends with tableisempty3.
                    cxt.getString(R.string.tableisempty1, tableTranslation) + " " + (objectContext as MobileAction).table + " " + cxt.getString(R.string.tableisempty3)
                }
                else {
                    description ?: (cxt.getString(R.string.tableisempty1, tableTranslation) + " " + cxt.getString(R.string.tableisempty3))
                }

            Code.COULD_NOT_CHECK ->
                if (objectContext != null && objectContext!!::class.java == MobileAction::class.java) {
                    // Action types 1 to 4 each pick their own resource; any other type returns
                    // errorsync6 even when a description is set.
                    when ((objectContext as MobileAction).type) {
                        // Example: type 2, table 12 and a null tableTranslation give a label from
                        // R.string.table, so couldntcheck2 gets "<label> 12" as its single format
                        // argument.
                        1 -> description ?: cxt.getString(R.string.couldntcheck1, tableTranslation + " " + (objectContext as MobileAction).table)
                        2 -> description ?: cxt.getString(R.string.couldntcheck2, tableTranslation + " " + (objectContext as MobileAction).table)
                        3 -> description ?: cxt.getString(R.string.couldntcheck3, tableTranslation + " " + (objectContext as MobileAction).table)
                        4 -> description ?: cxt.getString(R.string.couldntcheck4, tableTranslation + " " + (objectContext as MobileAction).table)
                        else -> cxt.getString(R.string.errorsync6)
                    }
                }
                else description ?: cxt.getString(R.string.errorsync6)

            Code.COULD_NOT_CHECK_TOO_LONG ->
                if (objectContext != null && objectContext!!::class.java == MobileAction::class.java) {
                    // These resources take no arguments, so neither the table label nor the table
                    // number appears, and types outside 1 to 4 again ignore the description.
                    when ((objectContext as MobileAction).type) {
                        1 -> description ?: cxt.getString(R.string.couldntcheck11)
                        2 -> description ?: cxt.getString(R.string.couldntcheck22)
                        3 -> description ?: cxt.getString(R.string.couldntcheck33)
                        4 -> description ?: cxt.getString(R.string.couldntcheck44)
                        else -> cxt.getString(R.string.errorsync6)
                    }
                }
                else description ?: cxt.getString(R.string.errorsync6)

            Code.ACTION_FAILED ->
                if (objectContext != null && objectContext!!::class.java == MobileAction::class.java) {
                    val action = objectContext as MobileAction?
                    when (action!!.type) {
                        // Unlike the couldntcheck messages, only the label is the format argument;
                        // the table number is appended after it, followed by a period.
                        1 -> description ?: (cxt.getString(R.string.couldntcomplete1, tableTranslation) + " " + action.table + ".")
                        2 -> description ?: (cxt.getString(R.string.couldntcomplete2, tableTranslation) + " " + action.table + ".")
                        3 -> description ?: (cxt.getString(R.string.couldntcomplete3, tableTranslation) + " " + action.table + ".")
                        4 -> description ?: (cxt.getString(R.string.couldntcomplete4, tableTranslation) + " " + action.table + ".")
                        else -> cxt.getString(R.string.errorsync2)
                    }
                }
                else description ?: cxt.getString(R.string.errorsync2)

            Code.ACTION_FAILED_NO_BALANCE -> description ?: cxt.getString(R.string.discoerror3, tableTranslation)

            // The description is passed as a second format argument instead of replacing the
            // message, so a null description reaches the formatter as null.
            Code.ACTION_FAILED_INSUFFICIENT_BALANCE -> cxt.getString(R.string.discoerror1, tableTranslation, description)

            // The description is ignored for this code.
            Code.ACTION_FAILED_LIMIT_EXCEEDED -> cxt.getString(R.string.discoerror2, tableTranslation)

            Code.ACTION_FAILED_NO_PERMISSION -> {
                // Built from pieces: the permission prefix, the name from getUsername, a
                // connector, then a suffix chosen by action type; types 2, 4, 5, 6 and 7 have
                // their own suffix (6 maps to userhasntpermission35 and 7 to
                // userhasntpermission34), and any other type uses userhasntpermission4.
                val s = if (objectContext != null && objectContext!!::class.java == MobileAction::class.java) {
                    cxt.getString(R.string.userhasntpermission) + " " + getUsername(cxt) + " " + cxt.getString(R.string.userhasntpermission2) + " " +
                        when ((objectContext as MobileAction?)!!.type) {
                            2 -> cxt.getString(R.string.userhasntpermission31)
                            4 -> cxt.getString(R.string.userhasntpermission32)
                            5 -> cxt.getString(R.string.userhasntpermission33)
                            6 -> cxt.getString(R.string.userhasntpermission35)
                            7 -> cxt.getString(R.string.userhasntpermission34)
                            else -> cxt.getString(R.string.userhasntpermission4)
                        }
                }
                else {
                    // Without a MobileAction, both the user name and the type-specific suffix are
                    // left out.
                    cxt.getString(R.string.userhasntpermission) + " " + cxt.getString(R.string.userhasntpermission2) + " " + cxt.getString(R.string.userhasntpermission4)
                }

                // The description still overrides the assembled text, but only after s is built,
                // so getUsername runs either way when the context is a MobileAction.
                description ?: s
            }

            // The description is ignored; server ids 1 and 2 append different resources to
            // errorsync1, and any other id gives errorsync1 alone.
            Code.CONNECTION_FAILED -> when (application.serverId) {
                2 -> cxt.getString(R.string.errorsync1) + " " + cxt.getString(R.string.errorsync112)
                1 -> cxt.getString(R.string.errorsync1) + " " + cxt.getString(R.string.errorsync11)
                else -> cxt.getString(R.string.errorsync1)
            }

            // Both busy codes ignore the description.
            Code.SERVER_IS_BUSY -> cxt.getString(R.string.errorsync8)

            Code.SERVER_IS_BUSY_TOO_LONG -> cxt.getString(R.string.errorsync5)

            Code.AUTHENTICATION_FAILED -> description ?: cxt.getString(R.string.errorsync15)

            Code.NONEXISTENT_TABLE -> description ?: cxt.getString(R.string.tablenotexists, tableTranslation)

            Code.LICENSE_NOT_ALLOWED -> description ?: cxt.getString(R.string.nomodule)

            Code.SERVER_ERROR -> description ?: cxt.getString(R.string.errorsync7)

            Code.INTERNAL_ERROR -> description ?: cxt.getString(R.string.errorsync3)

            Code.ERROR_IMPORTING_DATA -> description ?: cxt.getString(R.string.errorimportingdata)

            Code.AUTHENTICATION_FAILED_NO_INTERNET -> description ?: cxt.getString(R.string.terminahasnointernet)

            Code.UNRECOGNIZED_MESSAGE -> description ?: cxt.getString(R.string.errorsync16)

            Code.VERSION_CHECK_FAILED -> description ?: cxt.getString(R.string.plzupdate)

            // Keeps the resource text and appends the description on a new line; for example,
            // description "timeout" gives error100desc followed by "\ntimeout", and a null
            // description gives error100desc alone.
            Code.NON_CRITICAL -> cxt.getString(R.string.error100desc) + (description?.let { "\n" + it } ?: "")

            // These payment fallbacks are literal strings, not resources, so they do not follow
            // the device locale.
            Code.PAYMENT_CANCELLED_BY_US -> description ?: "Pagamento Cancelado."

            Code.PAYMENT_DECLINED -> description ?: "Pagamento Recusado"

            Code.PAYMENT_ERROR -> description ?: "MBWay : Ocorreu um erro ao executar a opera\u00e7\u00e3o"

            Code.PAYMENT_TIMEOUT -> description ?: "Tempo de valida\u00e7\u00e3o de Pagamento  Expirou!"

            Code.MOBILE_FILE_COULD_NOT_BE_PROCESSED -> description ?: cxt.getString(R.string.unexpected_error_decoding_mobile_file)

            Code.POST_FILE_MESSAGE_DATA_INVALID -> description ?: cxt.getString(R.string.unexpected_error_processing_mobile_file)

            Code.UNABLE_TO_SAVE_LOG_FILE -> description ?: cxt.getString(R.string.unexpected_error_saving_mobile_file)

            else -> null
        }
    }

    /**
     * Values must stay distinct, because toString(Context) matches them in a single when, and a
     * duplicate would make only the first matching case reachable; the 800 to 804 group are action
     * failures whose messages depend on the MobileAction type.
     */
    class Code {
        companion object {
            const val SERVER_IS_BUSY = 200
            const val SERVER_IS_BUSY_TOO_LONG = 201
            const val VERSION_CHECK_FAILED = 601
            const val TABLE_IS_IN_USE = 811
            const val CONNECTION_FAILED = 500
            const val AUTHENTICATION_FAILED = 600
            const val NONEXISTENT_TABLE = 700
            const val LICENSE_NOT_ALLOWED = 900
            const val SERVER_ERROR = 1100
            const val INTERNAL_ERROR = 1000
            const val ERROR_IMPORTING_DATA = 999
            const val AUTHENTICATION_FAILED_NO_INTERNET = 602
            const val COULD_NOT_CHECK = 905
            const val COULD_NOT_CHECK_TOO_LONG = 906
            const val TABLE_IS_INACTIVE = 820
            const val TABLE_IS_EMPTY = 810
            const val UNRECOGNIZED_MESSAGE = 1001
            const val PAYMENT_CANCELLED_BY_US = 1201
            const val PAYMENT_DECLINED = 1202
            const val PAYMENT_ERROR = 1203
            const val PAYMENT_TIMEOUT = 1204
            const val PAYMENT_TYPE_CAN_NOT_BE_USED = 1205
            const val MOBILE_FILE_COULD_NOT_BE_PROCESSED = 1206
            const val POST_FILE_MESSAGE_DATA_INVALID = 1207
            const val UNABLE_TO_SAVE_LOG_FILE = 1208
            const val NON_CRITICAL = 100

            const val ACTION_FAILED = 800
            const val ACTION_FAILED_NO_PERMISSION = 801
            const val ACTION_FAILED_INSUFFICIENT_BALANCE = 802
            const val ACTION_FAILED_LIMIT_EXCEEDED = 803
            const val ACTION_FAILED_NO_BALANCE = 804
        }
    }

    companion object {
        /**
         * Delegates to the integer overload using the exception's code field.
         */
        fun isCritical(code: MobileException): Boolean {
            return isCritical(code.code)
        }

        fun isCritical(code: Int): Boolean {
            // Only 600, 601 and 900 count; for example, 602 (AUTHENTICATION_FAILED_NO_INTERNET) is
            // not critical.
            return code == Code.AUTHENTICATION_FAILED || code == Code.VERSION_CHECK_FAILED || code == Code.LICENSE_NOT_ALLOWED
        }
    }
}
