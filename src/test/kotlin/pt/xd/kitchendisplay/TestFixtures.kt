package pt.xd.kitchendisplay

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration

/** Shared test data: the POS stand-in's sample orders and the configuration demo mode saves. */
object TestFixtures {
    /** Orders 101 and 102 of stubs/pos-server/data/orders.json, fresh copies on each call. */
    fun sampleOrders(): List<MobileKitchenOrder> =
        File("stubs/pos-server/data/orders.json").reader().use {
            Gson().fromJson(it, Array<MobileKitchenOrder>::class.java).toList()
        }

    fun sampleOrder(orderId: Int): MobileKitchenOrder = sampleOrders().first { it.orderId == orderId }

    /**
     * Puts the display behind the licence check the way demo mode does: its loopback
     * configuration, with the server port a test's stand-in listens on. The certification-mode
     * setting points pairing and the smart reconnect after a failed send (UDP 8978) at this
     * machine instead of the network's broadcast address.
     */
    fun saveDemoConfiguration(app: Application, port: Int = 8990) {
        app.saveDeviceConfiguration(DeviceConfiguration("127.0.0.1", port, "TOKENDEMO", 1, "DEMO", "DEMO"))
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("is_on_certification_mode", true)
            .putString("certification_mode_config_host_address", "127.0.0.1")
            .commit()
    }

    /**
     * Robolectric creates no service on bindService: this creates the display's SyncService (its
     * SyncServer listens on 8988) and hands its binder to the next bindService, as the system would.
     * Needed by any test that starts StartActivity behind the licence; destroy it after the test.
     */
    fun hostSyncService(app: Application): ServiceController<SyncService> {
        val service = Robolectric.buildService(SyncService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SyncService::class.java), service.get().onBind(Intent())
        )
        return service
    }
}

/** Runs the main looper until [condition] holds (background threads deliver to it); prints the screen when it never does. */
fun ComposeTestRule.waitOnMain(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    try {
        waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (e: ComposeTimeoutException) {
        println(onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        throw e
    }

fun ComposeTestRule.isShown(text: String): Boolean =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
