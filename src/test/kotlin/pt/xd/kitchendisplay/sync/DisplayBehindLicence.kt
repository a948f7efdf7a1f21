package pt.xd.kitchendisplay.sync

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.network.PosServerProcess
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application

/**
 * Outer rule for a StartActivity rule: the POS stand-in started, the display put behind the licence
 * with the stand-in as its server, and its SyncService hosted (listening on 8988); all torn down after.
 */
class DisplayBehindLicence(private val udpPort: Int = PosServerProcess.freeUdpPort()) : ExternalResource() {
    lateinit var pos: PosServerProcess
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<SyncService>

    override fun before() {
        pos = PosServerProcess(udpPort = udpPort, display = "127.0.0.1:8988")
        TestFixtures.saveDemoConfiguration(app, pos.port)
        service = TestFixtures.hostSyncService(app)
        val deadline = System.currentTimeMillis() + 10_000
        while (!runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 8988), 500) } }.isSuccess) {
            check(System.currentTimeMillis() < deadline) { "SyncServer is not listening on 8988" }
            Thread.sleep(20)
        }
    }

    override fun after() {
        service.destroy()
        pos.close()
    }
}

/** Runs the main looper until [condition] holds, for tests without a Compose rule. */
fun waitOnMain(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(10)
    }
}
