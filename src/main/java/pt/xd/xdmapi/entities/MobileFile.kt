/*
 * Parcelable carrier for one named file whose content travels as an encoded string.
 */
package pt.xd.xdmapi.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class MobileFile(val name: String, val encodedDataBytes: String, val extension: String) : Parcelable
