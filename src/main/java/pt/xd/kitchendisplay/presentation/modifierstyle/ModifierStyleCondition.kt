/*
 * Holds one modifier style condition; each new instance gets a random UUID string id unless one is
 * passed, and matches by CONTAINS by default.
 */
package pt.xd.kitchendisplay.presentation.modifierstyle

import java.util.UUID

data class ModifierStyleCondition(
  val id: String = UUID.randomUUID().toString(),
  val type: ConditionType,
  val text: String = "",
  val matchType: MatchType = MatchType.CONTAINS,
  val productTypeId: Int? = null,
)
