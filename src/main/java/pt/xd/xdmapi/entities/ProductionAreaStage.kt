/*
 * Parcelable record of a named stage within a production area, with optional colour strings.
 */
package pt.xd.xdmapi.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ProductionAreaStage(
    val id: Int,
    val productionAreaId: Int,
    val name: String,
    val color: String? = null,
    val textColor: String? = null
) : Parcelable
