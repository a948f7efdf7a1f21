package pt.xd.kitchendisplay.orders

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStylePreferencesManager
import pt.xd.kitchendisplay.presentation.utils.OrdersRepositoryEntryPoint
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.presentation.viewmodel.ProductionAreaPreferencesWriter
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.SecurePreferences
import pt.xd.xdmapi.entities.MobileKitchenItem
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.entities.ProductionArea
import pt.xd.xdmapi.entities.ProductionStage

/**
 * Outer rule for a StartActivity rule: the display behind the licence (demo configuration), the
 * binder of a SyncService that opens no socket handed to its bindService, and [orders] (the sample
 * orders 101 and 102) in the orders repository, from which the display restores them at start.
 * With [referenceData], the POS stand-in's stages, areas, users and kitchen items are stored as a
 * data download stores them, and its area 1 (Kitchen: Pending, Preparing, Ready) is the display's.
 * [settings] are set before the display starts.
 */
class OrdersOnDisplay(
    private val referenceData: Boolean = false,
    private val orders: () -> List<MobileKitchenOrder> = TestFixtures::sampleOrders,
    private val settings: (SettingsManager) -> Unit = {},
) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val repository: IOrdersRepository
        get() = EntryPointAccessors.fromApplication(app, OrdersRepositoryEntryPoint::class.java).ordersRepository()

    override fun before() {
        // The strikes are held in a process-wide object: start from none, as a fresh install does
        // (TestApplication starts each test's app on its own empty preferences).
        StrikethroughManager.clearAll()
        ModifierStylePreferencesManager.init(app)
        settings(SettingsManager(app))
        val service = Robolectric.buildService(SyncService::class.java).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SyncService::class.java), service.onBind(Intent())
        )
        TestFixtures.saveDemoConfiguration(app, ServerSocket(0).use { it.localPort })
        if (referenceData) storeReferenceData()
        runBlocking { orders().forEach { repository.addOrder(it) } }
    }

    private fun storeReferenceData() {
        val db = OfflineDataProvider(app)
        standIn<Array<ProductionStage>>("stages").forEach { db.insertProductionStage(it) }
        standIn<Array<ProductionArea>>("areas").forEach { db.insertProductionAreaFullObject(it) }
        standIn<Array<MobileUser>>("users").forEach { db.insertUser(it) }
        standIn<Array<MobileKitchenItem>>("kitchen-items").forEach { db.insertItemFullObject(it) }
        ProductionAreaPreferencesWriter.saveSelection(
            SecurePreferences.getEncryptedPreferences(app), Gson(), 1, false, null, emptyList()
        )
    }

    private inline fun <reified T> standIn(name: String): T =
        File("stubs/pos-server/data/$name.json").reader().use { Gson().fromJson(it, T::class.java) }
}

/** Waits until [text] is on screen; on a time-out, fails with what is on screen. */
fun ComposeTestRule.awaitShown(text: String, where: String = "") = awaitScreen("'$text' shown $where") { isShown(text) }

fun ComposeTestRule.awaitGone(text: String) = awaitScreen("'$text' gone") { !isShown(text) }

fun ComposeTestRule.awaitScreen(what: String, condition: () -> Boolean) {
    try {
        waitOnMain(condition = condition)
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what; on screen: " + onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE)
            .lines().filter { "Text =" in it || "ContentDescription =" in it }.joinToString(" ") { it.substringAfter("= ") })
    }
}

/** Switches the display to [view] as the view selection does. */
fun AndroidComposeTestRule<*, StartActivity>.showView(view: Int) {
    val fragments = activity.supportFragmentManager
    val before = fragments.findFragmentById(R.id.fragment_container)
    runOnUiThread {
        activity.selectedView(view)
        activity.onViewSelected(view)
    }
    waitOnMain { fragments.findFragmentById(R.id.fragment_container).let { it != null && it !== before && it.isResumed } }
}
