package pt.xd.kitchendisplay.demo

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import dagger.hilt.android.EntryPointAccessors
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import pt.xd.kitchendisplay.di.DemoTeardownEntryPoint
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.service.DemoServerService
import pt.xd.kitchendisplay.settings.DisplayHostRule

@RunWith(RobolectricTestRunner::class)
class DemoModeTest {
    @get:Rule(order = 0)
    val host = DisplayHostRule(licensed = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun acceptingThePromptShowsDemoOrders() {
        ShadowLog.stream = System.out
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val app = compose.activity.application
        val started = shadowOf(app).nextStartedService
        println("STARTED: $started")
        Robolectric.buildService(DemoServerService::class.java, started).create().startCommand(0, 1)
        val repo = EntryPointAccessors.fromApplication(app, DemoTeardownEntryPoint::class.java).ordersRepository()
        compose.waitUntil(10_000) { repo.receivedOrders.value.any { it.orderId >= 2000 } }
        compose.waitForIdle()
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
