/*
 * Parcelable record of a named production stage whose colour strings default to empty.
 */
package pt.xd.xdmapi.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ProductionStage(
    val id: Int,
    val name: String,
    val color: String? = "",
    val textColor: String? = ""
) : Parcelable
