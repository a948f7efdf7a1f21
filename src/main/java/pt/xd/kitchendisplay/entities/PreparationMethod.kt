/*
 * Parcelable record of an item's preparation text and ingredients, with an active flag.
 */
package pt.xd.kitchendisplay.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PreparationMethod(
    val id: String,
    val itemId: String,
    val preparationMethodText: String? = null,
    val ingredients: String? = null,
    val isActive: Boolean = true
) : Parcelable {

    override fun toString(): String = "PreparationMethod(id=$id, itemId=$itemId)"

    /**
     * Equality and hashCode use only id, so copies with different text, ingredients or isActive
     * are equal and collapse to one entry in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PreparationMethod
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()
}
