package pt.xd.kitchendisplay.orders

import android.app.AlertDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import pt.xd.kitchendisplay.entities.productionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeOrderDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class OrderViewsProbeTest {
    private val display = OrdersOnDisplay(referenceData = true)
    private val compose = createAndroidComposeRule<StartActivity>()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    private fun settle() = repeat(10) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); compose.waitForIdle() }

    private fun dump(tag: String) {
        settle()
        println("=== $tag ===")
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
            .lines().filter { "Text =" in it || "ContentDescription" in it || "Toggleable" in it }.joinToString("\n"))
        val repo = display.repository
        println("REPO received: " + repo.receivedOrders.value.map { "${it.orderId}/st${it.status}/stage${it.kdProductionStageId}/step${it.productionStep}/${it.content?.map { c -> c.itemDescription + ":" + c.quantity }}" })
        println("REPO archived: " + repo.archivedOrders.value.map { "${it.orderId}/st${it.status}/stage${it.kdProductionStageId}/${it.content?.map { c -> c.itemDescription + ":" + c.quantity }}" })
    }

    private fun select(v: Int) = compose.runOnUiThread { compose.activity.selectedView(v); compose.activity.onViewSelected(v) }

    @Test
    fun probe() {
        ShadowLog.stream = System.out
        select(3)
        dump("VIEW 3")
        for (i in 1..3) {
            runCatching { compose.onNodeWithText("Table 5").performTouchInput { longClick() } }.onFailure { println("LONGCLICK FAIL $it") }
            dump("VIEW 3 after long press $i")
        }
        runCatching { compose.onNode(isToggleable()).performClick() }.onFailure { println("SWITCH FAIL $it") }
        dump("VIEW 3 show completed")
        runCatching { compose.onNodeWithText("Table 5").performTouchInput { longClick() } }.onFailure { println("LONGCLICK FAIL $it") }
        settle()
        val dlg = ShadowDialog.getLatestDialog()
        println("DIALOG: $dlg " + (dlg as? androidx.appcompat.app.AlertDialog)?.let { shadowOf(it).toString() })
        (dlg as? androidx.appcompat.app.AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.let { println("POS: " + it.text); it.performClick() }
        dump("VIEW 3 after reopen")
        select(4)
        dump("VIEW 4")
        select(0)
        dump("VIEW 0")
        runCatching { compose.onNodeWithText("Table 22").performClick() }.onFailure { println("CLICK FAIL $it") }
        settle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        println("STARTED: ${started?.intent} extras=${started?.intent?.extras?.keySet()}")
        if (started != null) {
            val dialog = Robolectric.buildActivity(ComposeOrderDialog::class.java, started.intent).setup()
            dump("DIALOG")
            dialog.get().finish()
        }
    }
}
