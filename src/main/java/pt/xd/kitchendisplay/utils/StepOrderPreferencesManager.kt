package pt.xd.kitchendisplay.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.kitchendisplay.entities.ProductionStep

object StepOrderPreferencesManager {
    private const val KEY_CUSTOM_ORDER = "custom_step_order"
    private const val KEY_USE_CUSTOM_ORDER = "use_custom_order"
    private val gson = Gson()

    private fun getPreferences(context: Context): SharedPreferences =
        SecurePreferences.getEncryptedPreferences(context.applicationContext)

    /**
     * Guarda la orden personalizada de pasos (lista de IDs de step en JSON)
     * y activa el flag de orden personalizada.
     */
    fun saveCustomOrder(
        context: Context,
        stepIds: List<Int>,
    ) {
        val prefs = getPreferences(context)
        val jsonOrder = gson.toJson(stepIds)
        // Saving also turns the flag on, so a stored order takes effect at once.
        prefs
            .edit()
            .putString(KEY_CUSTOM_ORDER, jsonOrder)
            .putBoolean(KEY_USE_CUSTOM_ORDER, true)
            .apply()
    }

    /**
     * Obtiene la orden personalizada guardada o null si no existe.
     */
    fun getCustomOrder(context: Context): List<Int>? {
        val prefs = getPreferences(context)
        ///solo se carga la orden si esta activada y no es null
        if (!prefs.getBoolean(KEY_USE_CUSTOM_ORDER, false)) return null
        val jsonStr = prefs.getString(KEY_CUSTOM_ORDER, null) ?: return null
        // Unreadable JSON yields null, so callers fall back to the unsorted steps instead of
        // failing.
        return try {
            gson.fromJson<List<Int>>(jsonStr, object : TypeToken<List<Int>>() {}.type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Permite activar o desactivar la orden personalizada manualmente.
     */
    fun setCustomOrderEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        getPreferences(context).edit().putBoolean(KEY_USE_CUSTOM_ORDER, enabled).apply()
    }

    /**
     * Borra la orden personalizada guardada.
     */
    fun clearCustomOrder(context: Context) {
        // Clearing both removes the list and turns the flag off, so a later enable alone finds no
        // order and still returns null.
        getPreferences(context)
            .edit()
            .remove(KEY_CUSTOM_ORDER)
            .putBoolean(KEY_USE_CUSTOM_ORDER, false)
            .apply()
    }

    /**
     * Aplica la orden personalizada (si está activa) a una lista de pasos.
     */
    fun applyCustomOrder(
        context: Context,
        steps: List<ProductionStep>,
    ): List<ProductionStep> {
        // Steps named in the saved order come first, in that order, and saved IDs with no matching
        // step are dropped. Steps missing from the saved order follow in their incoming order. For
        // example, saved [3, 1] with steps [1, 2, 3] gives [3, 1, 2].
        val customOrder = getCustomOrder(context) ?: return steps
        // If two steps share an id, only the last one survives here, and the others are also
        // excluded below because their id is in the saved order.
        val stepMap = steps.associateBy { it.id }
        val result = customOrder.mapNotNull { stepMap[it] }
        return result + steps.filter { it.id !in customOrder }
    }
}
