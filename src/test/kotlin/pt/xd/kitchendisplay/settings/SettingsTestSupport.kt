package pt.xd.kitchendisplay.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.di.DemoTeardownEntryPoint
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.ProductionArea
import pt.xd.xdmapi.entities.ProductionPrinter

/**
 * Runs before the activity rule: Robolectric hands StartActivity's bindService the binder of a
 * SyncService that is not created (so it opens no socket), and, when [licensed], the display starts
 * behind the licence check with the demo configuration.
 */
class DisplayHostRule(
    private val licensed: Boolean = true,
    private val seed: (Application) -> Unit = {}
) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val orders: IOrdersRepository
        get() = EntryPointAccessors.fromApplication(app, DemoTeardownEntryPoint::class.java).ordersRepository()

    override fun before() {
        val service = Robolectric.buildService(SyncService::class.java).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SyncService::class.java), service.onBind(Intent())
        )
        if (licensed) TestFixtures.saveDemoConfiguration(app)
        seed(app)
    }
}

/** The sample orders 101 and 102 in the orders repository, from which the display restores them at start. */
fun sampleOrdersKept(app: Application) = runBlocking {
    val orders = EntryPointAccessors.fromApplication(app, DemoTeardownEntryPoint::class.java).ordersRepository()
    TestFixtures.sampleOrders().forEach { orders.addOrder(it) }
}

/** The POS stand-in's printers and production areas in SQLite, as a data download leaves them. */
fun standInAreasStored(app: Application) {
    val provider = OfflineDataProvider(app)
    File("stubs/pos-server/data/printers.json").reader().use {
        Gson().fromJson(it, Array<ProductionPrinter>::class.java).forEach(provider::insertProductionPrinter)
    }
    File("stubs/pos-server/data/areas.json").reader().use {
        Gson().fromJson(it, Array<ProductionArea>::class.java).forEach { area -> provider.insertProductionAreaFullObject(area) }
    }
}

/**
 * A screen another activity started, brought up as the system would: [request] is the intent its
 * caller started it with, [forResult] whether it was started for a result.
 */
class Launched<T : Activity>(val request: Intent, val forResult: Boolean, val controller: ActivityController<T>) {
    val activity: T get() = controller.get()

    /** Hands this finished screen's result (if its caller asked for one) back to [caller], and closes it. */
    fun returnResultTo(caller: Activity) {
        check(activity.isFinishing) { "${activity.javaClass.simpleName} is still open" }
        val shadow = shadowOf(activity)
        if (forResult) shadowOf(caller).receiveResult(request, shadow.resultCode, shadow.resultIntent)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The [type] activity [caller] last started (for a result or not), brought up. */
fun <T : Activity> launchedFrom(caller: Activity, type: Class<T>): Launched<T> {
    shadowOf(Looper.getMainLooper()).idle()
    val started = generateSequence { shadowOf(caller).nextStartedActivity }.toList()
    val forResult = generateSequence { shadowOf(caller).nextStartedActivityForResult }.toList()
    val intent = started.lastOrNull { it.component?.className == type.name }
    assertEquals(type.name, intent?.component?.className)
    return Launched(intent!!, forResult.any { it.intent.component?.className == type.name }, Robolectric.buildActivity(type, intent).setup())
}

typealias DisplayRule = AndroidComposeTestRule<ActivityScenarioRule<StartActivity>, StartActivity>

/** The display starts [type] from the current step: it goes behind it (stopped), as it does on a device. */
fun <T : Activity> DisplayRule.screenFromDisplay(type: Class<T>): Launched<T> {
    activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    return launchedFrom(activity, type).also { waitForIdle() }
}

/** [screen] closes: its result goes back to the display, which comes to the front again. */
fun DisplayRule.backToDisplay(screen: Launched<*>) {
    screen.returnResultTo(activity)
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    waitForIdle()
}

/** Opens the drawer and picks [item], as a user does. */
fun ComposeTestRule.drawerItem(item: String) {
    onNodeWithContentDescription("Menu").performClick()
    waitForIdle()
    onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Standard view"))).performScrollToNode(hasText(item))
    onNodeWithText(item).performClick()
    waitForIdle()
}

/** Drawer → Device: the application settings screen, started for the result StartActivity acts on. */
fun DisplayRule.openDeviceSettings(): Launched<ComposeApplicationSettingsActivity> {
    drawerItem("Device")
    return screenFromDisplay(ComposeApplicationSettingsActivity::class.java)
}

/** Types [query] into the settings search, so only the matching rows are listed. */
fun ComposeTestRule.searchSettings(query: String) {
    val field = onNode(hasSetTextAction())
    field.performTextClearance()
    field.performTextInput(query)
    waitForIdle()
}

/** The row (or button) of a settings screen titled [title]; the search field may hold the same text. */
fun ComposeTestRule.settingRow(title: String) = onNode(hasText(title) and !hasSetTextAction())

/** Scrolls to the row titled [title] and taps it. */
fun ComposeTestRule.clickSetting(title: String) {
    settingRow(title).performScrollTo().performClick()
    waitForIdle()
}

/** The settings screen's back arrow. */
fun ComposeTestRule.pressBack() {
    onNode(hasContentDescription("Back")).performClick()
    waitForIdle()
}
