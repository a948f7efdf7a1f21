/*
 * Exposes the article attribute index to Compose and rebuilds it only when the order content list
 * changes.
 */
@file:JvmName("ModifierStyleArticleContextKt")

package pt.xd.kitchendisplay.presentation.modifierstyle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Composable
fun rememberArticleAttributesIndex(
  orderContent: List<MobileKitchenOrderContent>?,
): Map<Int, ModifierStyleArticleContext.ArticleAttributes> =
  remember(orderContent) {
    // Null or empty input skips buildIndex, which would also return an empty map.
    if (orderContent.isNullOrEmpty()) emptyMap() else ModifierStyleArticleContext.buildIndex(orderContent)
  }
