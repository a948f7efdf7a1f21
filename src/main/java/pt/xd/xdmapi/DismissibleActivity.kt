package pt.xd.xdmapi

/**
 * A screen that closes itself when the progress dialog started for it is dismissed.
 */
interface DismissibleActivity {
    fun dismiss()
}
