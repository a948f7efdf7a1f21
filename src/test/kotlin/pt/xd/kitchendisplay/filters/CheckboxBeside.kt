package pt.xd.kitchendisplay.filters

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText

/** The checkbox on the row of [label], in lists whose rows' nodes are all siblings. */
fun ComposeTestRule.checkboxBeside(label: String): SemanticsNodeInteraction {
    val row = onNodeWithText(label).fetchSemanticsNode().boundsInRoot
    return onAllNodes(isToggleable()).filter(SemanticsMatcher("beside $label") {
        it.boundsInRoot.center.y in row.top..row.bottom
    }).onFirst()
}
