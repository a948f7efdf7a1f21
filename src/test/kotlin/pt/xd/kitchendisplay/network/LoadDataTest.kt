/*
 * Drives the settings screen's "Load data" button against a separately started POS server process
 * and checks what ends up in the local database. The rule chain starts that server and saves a
 * demo configuration for its port before the compose rule launches the settings activity, and
 * closes the server after the activity is gone. The first test compares the length of each JSON
 * list the server serves with the row count of the matching table. The second clears the device
 * configuration first and expects no list request at all.
 */
package pt.xd.kitchendisplay.network

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import android.database.DatabaseUtils
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.OfflineDataProvider.Companion.Tables
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity
import pt.xd.kitchendisplay.utils.Application

/** "Load data" in the settings fills the local tables from the server's data lists. */
@RunWith(RobolectricTestRunner::class)
class LoadDataTest {
    private lateinit var pos: PosServerProcess
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComposeApplicationSettingsActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            pos = PosServerProcess()
            TestFixtures.saveDemoConfiguration(app, pos.port)
        }
        override fun after() {
            pos.close()
        }
    }).around(compose)

    @Test
    fun loadDataFillsEveryTableFromTheServersLists() {
        compose.onNodeWithText("Load data").performScrollTo().performClick()

        // Expected rows per table are the sizes of the arrays in the server's data files: a
        // zones.json array of 3 entries expects 3 rows in BOARD_ZONES. The later SERVER_SETTINGS
        // pair replaces the earlier one, because the last pair for a key wins.
        val files = mapOf(
            Tables.BOARD_ZONES to "zones", Tables.USERS to "users", Tables.SERVER_SETTINGS to "server-settings",
            Tables.PRODUCTION_PRINTERS to "printers", Tables.PRODUCTION_STAGES to "stages",
            Tables.PRODUCTION_AREA to "areas", Tables.ITEMS to "kitchen-items", Tables.ITEMS_FAMILIES to "families",
        ).mapValues { JsonParser.parseString(File("stubs/pos-server/data/${it.value}.json").readText()).asJsonArray.size() }
            // The app keeps the server settings in one row.
            .plus(Tables.SERVER_SETTINGS to 1)
        // Both conditions are needed: one GETDATALIST per expected table shows every list was
        // requested, and the button being shown again shows loading ended.
        compose.waitOnMain(60_000) { pos.entries("GETDATALIST").size == files.size && compose.isShown("Load data") }

        val db = OfflineDataProvider(app).readableDatabase
        assertEquals(files, files.mapValues { DatabaseUtils.queryNumEntries(db, it.key).toInt() })
        // The flags of all logged list requests must collapse to exactly {true}. An empty log
        // gives an empty set and fails.
        assertEquals(setOf(true), pos.entries("GETDATALIST").map { it["compressed"].asBoolean }.toSet())
    }

    @Test
    fun withoutALicenceNothingIsDownloaded() {
        // As the settings' "Disconnect" leaves the display.
        app.clearDeviceConfiguration()

        compose.onNodeWithText("Load data").performScrollTo().performClick()

        compose.waitOnMain { compose.isShown("Load data") }
        assertEquals(emptyList<Any>(), pos.entries("GETDATALIST"))
    }
}
