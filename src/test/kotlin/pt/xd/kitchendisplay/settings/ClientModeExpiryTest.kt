package pt.xd.kitchendisplay.settings

import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewModel
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.utils.Application

/**
 * Client mode in steps: an order at the ready step leaves the display once its expiry has passed.
 * The view model's package is instrumented so that its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["pt.xd.kitchendisplay.presentation.ui.orders"])
class ClientModeExpiryTest {
    @Test
    fun anExpiredReadyOrderStaysHiddenOnLaterRefreshes() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SettingsManager(app).apply {
            saveClientModeBackup() // sets client mode active, as the client mode setting does
            clientModeType = "steps"
            clientModeReadyStepId = 3
            clientModeExpirationMinutes = 1
        }
        val ready = TestFixtures.sampleOrder(101).apply { kdProductionStageId = 3 }
        val viewModel = ComposeStepRowViewModel(app)
        val shown = { viewModel.updateVisibleOrders(listOf(ready), null, null); viewModel.visibleOrders.value!!.isNotEmpty() }

        assertTrue(shown())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertFalse(shown())
        assertFalse("the expiry does not start again", shown())
    }
}
