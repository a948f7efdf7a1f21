package pt.xd.kitchendisplay.presentation.modifierstyle

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Article-level product attributes for kitchen rows (type id).
 */
object ModifierStyleArticleContext {
  data class ArticleAttributes(val productTypeId: Int? = null)

  /**
   * Maps each line id to its attributes. A complement line inherits its root article's type. Lines
   * whose root cannot be found are left out.
   */
  fun buildIndex(orderContent: List<MobileKitchenOrderContent>?): Map<Int, ArticleAttributes> {
    if (orderContent.isNullOrEmpty()) return emptyMap()

    /**
     * With duplicate ids, associateBy keeps the last line.
     */
    val contentById = orderContent.associateBy { it.id }
    val result = mutableMapOf<Int, ArticleAttributes>()

    orderContent.forEach { line ->
      val attrs =
        if (isComplementLine(line)) {
          findRootArticleLine(line, contentById)?.let(::resolveArticleAttributes)
        } else {
          resolveArticleAttributes(line)
        }
      if (attrs != null) {
        result[line.id] = attrs
      }
    }

    return result
  }

  private fun resolveArticleAttributes(line: MobileKitchenOrderContent): ArticleAttributes {
    return ArticleAttributes(productTypeId = line.itemType)
  }

  fun isComplementLine(content: MobileKitchenOrderContent): Boolean {
    return content.parentId != 0 && content.parentId != 0
  }

  fun findRootArticleLine(
    content: MobileKitchenOrderContent,
    contentById: Map<Int, MobileKitchenOrderContent>,
  ): MobileKitchenOrderContent? {
    var current: MobileKitchenOrderContent =
      contentById[content.parentId] ?: return null
    // Walks up parents until a line with parentId 0. A parent missing from the map yields null.
    while (current.parentId != 0 && current.parentId != 0) {
      current =
        contentById[current.parentId] ?: return null
    }
    return current
  }
}
