package pt.xd.kitchendisplay.orders

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.android.EntryPointAccessors
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.presentation.utils.OrdersRepositoryEntryPoint
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application

/**
 * Outer rule for a StartActivity rule: the display behind the licence (demo configuration), the
 * binder of a SyncService that opens no socket handed to its bindService, and the sample orders
 * 101 and 102 in the orders repository, from which the display restores them at start.
 */
class OrdersOnDisplay : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val repository: IOrdersRepository
        get() = EntryPointAccessors.fromApplication(app, OrdersRepositoryEntryPoint::class.java).ordersRepository()

    override fun before() {
        val service = Robolectric.buildService(SyncService::class.java).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SyncService::class.java), service.onBind(Intent())
        )
        TestFixtures.saveDemoConfiguration(app, ServerSocket(0).use { it.localPort })
        runBlocking { TestFixtures.sampleOrders().forEach { repository.addOrder(it) } }
    }
}

/** Runs the main looper until [condition] holds. */
fun ComposeTestRule.waitOnMain(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

fun ComposeTestRule.isShown(text: String): Boolean =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
