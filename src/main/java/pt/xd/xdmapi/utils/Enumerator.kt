/*
 * Groups the app's fixed option sets as enums nested in one holder class, so callers refer to them
 * as Enumerator.X. Only MimeType carries logic: each value pairs with a MIME string and can be
 * looked up from that string.
 */
package pt.xd.xdmapi.utils

class Enumerator {

    enum class MaskTypes {
        NOT_SPECIFIED,
        ITEM,
        TABLE,
        USER,
        CUSTOMER,
        SUPLIER,
        FUNCTION,
        ATTRIBUTE
    }

    enum class ProgressDialogType {
        SIMPLE,
        COMPLETE
    }

    enum class PrintingDocumentType {
        BILL,
        PREBILL
    }

    enum class PrintingJobDocumentType() {
        INVOICE,
        SUBTOTAL,
        ITEMLABEL
    }

    /**
     * translatedName holds a display label kept apart from the constant name, so renaming a
     * constant does not change the label.
     */
    enum class ReprintReceiptType(val translatedName: String) {
        CLIENT("cliente"),
        MERCHANT("lojista"),
        BOTH("ambos")
    }

    enum class MessageType {
        ERROR,
        SUCCESS,
        WARNING,
        QUESTION
    }

    enum class NotificationType {
        ACTION_DIALOG,
        SYSTEM_NOTIFICATION,
    }

    enum class CustomerDataSearchMode {
        ALL,
        DOCUMENT_NUMBER
    }

    enum class MimeType(val typeValue : String) {
        TEXT("text/plain"),
        JPG("image/jpeg"),
        PNG("image/png"),
        PDF("application/pdf"),
        JSON("application/json"),
        MP4("video/mp4"),
        MP3("audio/mpeg"),
        DEFAULT("application/octet-stream");

        companion object {
            /**
             * Matches the exact, case-sensitive string, so "image/gif" or "IMAGE/PNG" both resolve
             * to DEFAULT instead of failing.
             */
            fun fromTypeValue(type: String): MimeType {
                return values().firstOrNull { it.typeValue == type } ?: DEFAULT
            }
        }
    }

    enum class LicenseByCountry {
        XDBR,
        XDPT,
        XDAO
    }

    enum class RobotType {
        BELLA_BOT
    }

    enum class PaymentMechanisms {
        NU,
        CH,
        CC,
        MB,
        CD,
        OU,
        TR,
        TA,
        MW
    }
}
