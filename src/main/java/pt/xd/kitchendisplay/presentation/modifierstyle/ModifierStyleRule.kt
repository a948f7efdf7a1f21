package pt.xd.kitchendisplay.presentation.modifierstyle

import java.util.UUID

/**
 * Modelo de dados para uma regra de estilo de modificadores.
 * Define a cor, formato e condições para aplicar o estilo a modificadores.
 */
data class ModifierStyleRule(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val colorHex: String,
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    val isEnabled: Boolean = true,
    val fontSizeMultiplier: Float = 1.0f,
    val conditions: List<ModifierStyleCondition> = emptyList(),
    val productTypeIds: List<Int> = emptyList() // Lista de ProductTypeIds
) {
    companion object {
        /**
         * Each call draws a new random UUID for id, so two defaults are unequal as data objects
         * even with the same name.
         */
        fun createDefault(name: String = ""): ModifierStyleRule {
            // Only name, color and bold are set; the rule starts enabled, with no conditions or
            // product types.
            return ModifierStyleRule(
                name = name,
                colorHex = "#FF6B00", // Laranja por padrão
                isBold = true
            )
        }
    }
}
