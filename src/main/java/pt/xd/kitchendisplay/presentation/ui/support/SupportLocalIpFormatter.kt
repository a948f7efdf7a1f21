/*
 * Turns a possibly null IP string into display text, or into the caller's placeholder when the
 * text is rejected by the prefix checks below.
 */
package pt.xd.kitchendisplay.presentation.ui.support

object SupportLocalIpFormatter {

    /** Returns the trimmed IP if it is displayable, otherwise [unavailablePlaceholder]. */
    fun displayValue(ip: String?, unavailablePlaceholder: String): String {
        val trimmed = ip?.trim().orEmpty()
        return if (isDisplayableLocalIpv4(trimmed)) trimmed else unavailablePlaceholder
    }

    fun isDisplayableLocalIpv4(ip: String): Boolean {
        if (ip.isEmpty()) return false
        if (ip.equals("N/A", ignoreCase = true)) return false
        if (ip == "127.0.0.1" || ip.startsWith("127.")) return false
        if (ip.startsWith("169.254.")) return false
        if (ip.startsWith("224.") || ip.startsWith("239.")) return false
        return true
    }
}
