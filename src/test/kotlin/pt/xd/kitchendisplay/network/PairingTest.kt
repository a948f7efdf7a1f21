/*
 * Checks that both pairing routes offered by the start screen's FAB end in a refusal and leave the
 * app without a licence. The rule chain starts the POS server process with its pairing listener on
 * DeviceAuthClient's port. It also binds a Robolectric-built SyncService for StartActivity and
 * points certification mode and the XDApi base address at the local machine, all before the
 * activity launches. Each test then opens one pairing page through openPairing, fills a field,
 * presses button1, reads the toast with awaitToast, and checks the server's log and the
 * still-empty licence.
 */
package pt.xd.kitchendisplay.network

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.networkutils.XDApi
import pt.xd.xdmapi.smartconnect.SmartConnectDialog
import pt.xd.xdmapi.udpclient.DeviceAuthClient

/**
 * Without a licence the FAB offers offline and online pairing; both services refuse (the
 * stand-in's ERROR602 on UDP 8978, HTTP 401 from MyXD) and the app shows the refusal, unpaired.
 */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private lateinit var pos: PosServerProcess
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<StartActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // The pairing port is fixed to DeviceAuthClient.Port because that is where the app's
            // pairing client sends. The other ports stay free ones.
            pos = PosServerProcess(pairPort = DeviceAuthClient.Port)
            // StartActivity binds the display's SyncService; Robolectric hands it this one's binder.
            val service = Robolectric.buildService(SyncService::class.java).get()
            // Registers the binder that a bindService call for this component receives, so
            // StartActivity connects to the service built just above.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, SyncService::class.java), service.onBind(Intent())
            )
            // The settings that point pairing and MyXD at this machine.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("is_on_certification_mode", true)
                .putString("certification_mode_config_host_address", "127.0.0.1")
                .putString(XDApi.BASE_ADDRESS_PREF_KEY, "http://127.0.0.1:${pos.httpPort}/")
                .commit()
            // The client lives as long as the process and keeps the address it was built with.
            XDApi.resetApiClient()
        }
        override fun after() {
            pos.close()
        }
    }).around(compose)

    @Test
    fun offlinePairingIsRefused() {
        val page = openPairing(R.id.offline)
        page.findViewById<EditText>(R.id.pairCode).setText("123456")
        page.findViewById<View>(R.id.button1).performClick()

        assertEquals(app.getString(R.string.terminahasnointernet), awaitToast())
        // single() also requires that exactly one pairing request reached the server.
        assertEquals("ERROR602", pos.entries("PAIRING").single()["answer"].asString)
        assertEquals("", app.license)
    }

    @Test
    fun onlinePairingIsRefused() {
        val page = openPairing(R.id.online)
        page.findViewById<EditText>(R.id.password).setText("secret")
        page.findViewById<View>(R.id.button1).performClick()

        assertEquals(app.getString(R.string.errorsync14), awaitToast())
        // Only the earliest logged HTTP exchange is checked: it must be the 401.
        assertEquals(401, pos.entries("HTTP").first()["status"].asInt)
        assertEquals("", app.license)
    }

    /** FAB → chooser → [choice]: the SmartConnectDialog the chooser starts, as its first page. */
    private fun openPairing(choice: Int): View {
        compose.waitForIdle()
        compose.onNodeWithContentDescription(app.getString(R.string.content_description_fab)).performClick()
        compose.waitForIdle()
        ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
        // The chooser starts SmartConnectDialog for a result, which Robolectric records rather
        // than launches. The test therefore builds that activity itself from the recorded intent.
        val intent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        val dialog = Robolectric.buildActivity(SmartConnectDialog::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drops toasts raised while opening, so awaitToast sees only the one the button produces.
        ShadowToast.reset()
        // rootView gives the page's whole view tree, in which the tests look up the fields and the
        // button by id.
        return dialog.findViewById<View>(R.id.button1).rootView
    }

    private fun awaitToast(): String {
        // Polls for up to 20 seconds, idling the main looper between sleeps so posted work,
        // including the toast, can run. check throws "no toast" once the deadline passes.
        val deadline = System.currentTimeMillis() + 20_000
        while (ShadowToast.getTextOfLatestToast() == null) {
            check(System.currentTimeMillis() < deadline) { "no toast" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return ShadowToast.getTextOfLatestToast()
    }
}
