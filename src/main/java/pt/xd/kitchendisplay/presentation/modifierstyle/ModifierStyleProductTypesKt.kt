/*
 * Turns a product type code into its localized label inside a composable, using labelResId and
 * stringResource.
 */
@file:JvmName("ModifierStyleProductTypesKt")

package pt.xd.kitchendisplay.presentation.modifierstyle

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun productTypeLabel(typeId: Int): String {
    val resId = ModifierStyleProductTypes.labelResId(typeId)
    return stringResource(id = resId)
}
