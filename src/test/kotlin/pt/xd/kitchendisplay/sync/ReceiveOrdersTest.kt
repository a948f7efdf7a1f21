/*
 * Enables beeping, has the POS server process send order 101, and waits on the main looper for its
 * card and for a played tone. A Delete from the server must then remove the order from the
 * repository and from the view. The rule chain starts the server and SyncService before the
 * activity.
 */
package pt.xd.kitchendisplay.sync

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.network.PosServerProcess
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.preference.PreferenceManager
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

/** An order the POS server sends to the display's SyncServer reaches the current view; its Delete removes it. */
@RunWith(RobolectricTestRunner::class)
class ReceiveOrdersTest {
    private val display = DisplayBehindLicence()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(display).around(compose)

    @Test
    fun orderSentByTheServerAppearsInTheViewAndBeepsAndItsDeleteRemovesIt() {
        // commit writes synchronously, so beeping is on before the order can arrive.
        PreferenceManager.getDefaultSharedPreferences(display.app).edit().putBoolean("pref_key_beep", true).commit()

        display.pos.command("send ${PosServerProcess.ordersFile(101).path}")

        compose.waitOnMain { compose.isShown("Burger") }
        // ShadowToneGenerator records the tones the app played.
        compose.waitOnMain { ShadowToneGenerator.getPlayedTones().isNotEmpty() }

        display.pos.command("delete 101")
        // The repository is checked before the view, so a failure shows which of the two kept the
        // order.
        compose.waitOnMain { compose.activity.ordersRepository.receivedOrders.value.none { it.orderId == 101 } }
        compose.waitOnMain { !compose.isShown("Burger") }
    }
}
