/*
 * Chooses contact addresses from the prefix of the license string returned by Application.get.
 * Each getter checks the prefixes in order, and any unmatched license falls back to the PT
 * constants.
 */
package pt.xd.xdmapi.utils

import android.content.Context

class AddressUtils {
    companion object {
        private const val PT_INFO_EMAIL = "info@vendor-pt.example"
        private const val BR_INFO_EMAIL = "info@vendor-br.example"

        private const val PT_SUPPORT_EMAIL = "suporte@vendor-pt.example"
        private const val AO_SUPPORT_EMAIL = "suporte@vendor-ao.example"
        private const val BR_SUPPORT_EMAIL = "suporte@vendor-br.example"

        private const val PT_SUPPORT_WEBSITE = "https://www.vendor-pt.example/contacto"
        private const val BR_SUPPORT_WEBSITE = "https://www.vendor-br.example/contact/"

        fun getInfoEmail(context: Context): String {
            val application = Application.get(context)
            val license = application.license

            // startsWith is case-sensitive, so a license beginning "XDBR" gets the BR address,
            // while "xdbr" falls through to the PT default.
            if(license.startsWith("XDPT")){
                return PT_INFO_EMAIL
            }
            else if(license.startsWith("XDBR")){
                return BR_INFO_EMAIL
            }else{
                return PT_INFO_EMAIL
            }
        }

        fun getSupportEmail(context: Context): String {
            val application = Application.get(context)
            val license = application.license

            if(license.startsWith("XDPT")){
                return PT_SUPPORT_EMAIL
            }
            else if(license.startsWith("XDBR")){
                return BR_SUPPORT_EMAIL
            }
            else if(license.startsWith("XDAO")){
                return AO_SUPPORT_EMAIL
            }else{
                return PT_SUPPORT_EMAIL
            }
        }

        fun getSupportWebsite(context: Context): String {
            val application = Application.get(context)
            val license = application.license

            if(license.startsWith("XDPT")){
                return PT_SUPPORT_WEBSITE
            }
            else if(license.startsWith("XDBR")){
                return BR_SUPPORT_WEBSITE
            }
            else{
                return PT_SUPPORT_WEBSITE
            }
        }
    }
}
