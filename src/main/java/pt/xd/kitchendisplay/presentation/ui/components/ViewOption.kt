package pt.xd.kitchendisplay.presentation.ui.components

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/**
 * Opção de visualização.
 *
 * @property id             Identificador da opção.
 * @property titleResId     Recurso de texto do título.
 * @property descriptionResId  Recurso de texto da descrição.
 * @property previewColor   Cor de pré-visualização.
 */
data class ViewOption(
    val id: Int,
    @StringRes val titleResId: Int,
    @StringRes val descriptionResId: Int,
    val previewColor: Color
)
