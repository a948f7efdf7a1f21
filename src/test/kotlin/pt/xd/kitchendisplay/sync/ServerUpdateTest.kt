package pt.xd.kitchendisplay.sync

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.network.PosServerProcess
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

/** An Update the POS server sends for an order on the display changes each of its lines. */
@RunWith(RobolectricTestRunner::class)
class ServerUpdateTest {
    private val display = DisplayBehindLicence()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun anUpdateChangingTwoLinesKeepsBothChanges() {
        val order = PosServerProcess.ordersFile(101)
        display.pos.command("send ${order.path}")
        compose.waitOnMain { compose.isShown("2 x Burger") }

        // The same lines again: Burger 2 -> 3, Vegetable soup 1 -> 2.
        val lines = JsonParser.parseString(order.readText()).asJsonArray
        lines[0].asJsonObject["Content"].asJsonArray.forEach {
            it.asJsonObject.addProperty("Quantity", it.asJsonObject["Quantity"].asDouble + 1)
        }
        val update = File.createTempFile("update", ".json").apply { writeText(lines.toString()); deleteOnExit() }
        display.pos.command("update ${update.path}")

        // The app waits 50 ms on the main looper before it handles buffered messages.
        compose.waitOnMain {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            compose.isShown("3 x Burger") && compose.isShown("2 x Vegetable soup")
        }
    }
}
