/*
 * Exercises the support screen on its own, without the display. Each test builds the application
 * settings activity, taps Support, brings up the SupportShareActivity that tap started, and then
 * works its menu. Results are observed where Robolectric fakes the system: the MediaStore
 * Downloads provider for downloaded and exported files, started intents for sharing and
 * restarting, a PosServerProcess for sending to the terminal, and ShadowAlertDialog for import
 * outcomes. Setup saves the demo configuration and writes a known entry to the log file. Teardown
 * destroys the screen and closes the POS process when a test created them.
 */
package pt.xd.kitchendisplay.support

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.IntentCompat
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.network.PosServerProcess
import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity
import pt.xd.kitchendisplay.presentation.ui.support.SupportShareActivity
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger

/** The support screen (settings' Support row): log and address, download, share, send to the terminal, backup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SupportScreenTest {
    /**
     * An empty compose rule launches no activity; it finds the Compose content of the activities
     * the tests build themselves.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val resolver get() = shadowOf(app.contentResolver)
    /**
     * Both fields stay null unless a test creates them, and stop() closes only what is there.
     */
    private var pos: PosServerProcess? = null
    private var screen: ActivityController<SupportShareActivity>? = null

    @Before
    fun behindTheLicence() {
        TestFixtures.saveDemoConfiguration(app)
        // writeOnFile puts the entry in the log file, and the preview and the download are checked
        // for this text.
        AppLogger.logDebug("support screen test entry", writeOnFile = true)
    }

    @After
    fun stop() {
        screen?.pause()?.stop()?.destroy()
        pos?.close()
    }

    private fun openSupportScreen(): SupportShareActivity {
        // The settings activity is only the launch point; its Support row starts the support
        // screen.
        val settings = Robolectric.buildActivity(ComposeApplicationSettingsActivity::class.java).setup()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Support"))
        compose.onNodeWithText("Support").performClick()
        // The started intent is taken before the settings activity is destroyed, and the support
        // screen is then built from that same intent.
        val started = shadowOf(settings.get()).nextStartedActivity
        settings.pause().stop().destroy()
        return Robolectric.buildActivity(SupportShareActivity::class.java, started).setup().also { screen = it }.get()
    }

    private fun menu(option: String) {
        compose.onNodeWithContentDescription("Open support menu").performClick()
        // The unmerged tree finds the option's own text node inside the menu item.
        compose.onNodeWithText(option, useUnmergedTree = true).performClick()
    }

    /**
     * What the app has written so far to its newest Downloads entry (Robolectric hosts a MediaStore
     * provider); null before its file exists.
     */
    private fun lastDownload(): String? = runCatching {
        // Sorting by _id descending puts the newest Downloads row first; when there is no row,
        // getLong throws and runCatching turns that into null.
        app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID), null, null, "_id DESC")!!.use {
            it.moveToFirst()
            val uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0).toString())
            app.contentResolver.openInputStream(uri)!!.use { input -> input.readBytes().toString(Charsets.UTF_8) }
        }
    }.getOrNull()

    @Test
    fun showsTheLastLogLinesAndThisMachinesAddressAndDownloadsTheLog() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.50/24")) })
        openSupportScreen()
        compose.waitOnMain { compose.isShown("support screen test entry") }
        check(compose.isShown("IP address: 192.168.1.50"))

        menu("Download")
        // The download is polled until the file holds the entry written in setup.
        compose.waitOnMain { lastDownload()?.contains("support screen test entry") == true }
    }

    @Test
    fun sharingSendsTheLogAndADatabaseCopy() {
        openSupportScreen()
        menu("Share")

        // Waits until sharing has started an activity before taking that intent.
        compose.waitOnMain { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        // The started intent is a chooser, and the real send intent travels inside it in
        // EXTRA_INTENT.
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        check(send.action == Intent.ACTION_SEND_MULTIPLE)
        val attached = IntentCompat.getParcelableArrayListExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        // The attachments are compared by file name and order: the log first, then the database
        // file.
        check(attached.map { it.lastPathSegment } == listOf("errorlog.txt", app.databaseFile.name)) { attached.toString() }
    }

    @Test
    fun sendingTheLogReachesThePosTerminalAsAFileMessage() {
        // Saving the configuration with this process's port makes the app send to this local POS.
        pos = PosServerProcess().also { TestFixtures.saveDemoConfiguration(app, it.port) }
        openSupportScreen()
        menu("Save to terminal")

        compose.waitOnMain { pos!!.entries("POSTFILEMESSAGE").isNotEmpty() }
        // single() fails unless exactly one POSTFILEMESSAGE arrived.
        val file = pos!!.entries("POSTFILEMESSAGE").single()["file"].asJsonObject
        check(file.toString().contains("kitchendisplay-errorlog")) { file.toString() }
    }

    @Test
    fun anExportedBackupRestoresChangedValuesOnImportAndRestarts() {
        val settings = SettingsManager(app)
        val keyboard = KeyboardConfigManager(app)
        settings.beep = true
        settings.showCustomerName = false
        keyboard.setKeyboardEnabled(true)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("view", 3).commit()
        val activity = openSupportScreen()
        menu("Export settings backup")
        // While the file is missing or not yet a JSON object with "operation", parsing fails and
        // runCatching yields false, so the wait continues.
        compose.waitOnMain { runCatching { JsonParser.parseString(lastDownload()).asJsonObject.has("operation") }.getOrDefault(false) }
        val backup = lastDownload()!!

        // Each exported value is set to its opposite, so the checks after the import pass only if
        // the backup restored them.
        settings.beep = false
        settings.showCustomerName = true
        keyboard.setKeyboardEnabled(false)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("view", 0).commit()
        importFile(activity, backup.toByteArray())
        // Waits for the latest dialog to be showing with the restart message, which signals that
        // the import finished.
        compose.waitOnMain { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && ShadowAlertDialog.getLatestDialog() != null && shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message?.toString() == "Settings imported. The app will now restart." }

        // The values are checked before the dialog is confirmed, so they are already restored
        // before any restart.
        check(settings.beep && !settings.showCustomerName && keyboard.isKeyboardEnabled())
        check(PreferenceManager.getDefaultSharedPreferences(app).getInt("view", 0) == 3)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val restart = shadowOf(app).nextStartedActivity
        // The restart must target the component of the package's launch intent.
        check(restart.component == app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component)
    }

    @Test
    fun importIsRefusedWhileClientModeIsActive() {
        val settings = SettingsManager(app)
        settings.beep = false
        // The backup sets beep to true while the stored value is false, so a refused import leaves
        // it false.
        val backup = """{"format":"kds-config-backup","version":1,"operation":{"beep":true}}""".toByteArray()
        // The test relies on this call to put the app into the client mode state that the import
        // checks.
        settings.saveClientModeBackup()
        val activity = openSupportScreen()

        importFile(activity, backup)
        compose.waitOnMain { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).message?.toString() } == "Settings can't be imported while client mode is active" }
        // beep still being false shows that nothing from the refused backup was applied.
        check(!settings.beep)
    }

    /** Chooses [content] in the system file picker that "Import settings" opens. */
    private fun importFile(activity: SupportShareActivity, content: ByteArray) {
        menu("Import settings")
        compose.waitForIdle()
        // The picker is taken from the screen's started-for-result intents and must be an
        // ACTION_OPEN_DOCUMENT request.
        val picker = shadowOf(activity).nextStartedActivityForResult
        check(picker.intent.action == Intent.ACTION_OPEN_DOCUMENT)
        // Opening this URI returns the backup bytes only because the next line registers an input
        // stream for it on the shadow resolver.
        val chosen = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        resolver.registerInputStream(chosen, ByteArrayInputStream(content))
        // Returns RESULT_OK with the URI as data, as the picker does when a file is chosen.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(chosen))
    }
}
