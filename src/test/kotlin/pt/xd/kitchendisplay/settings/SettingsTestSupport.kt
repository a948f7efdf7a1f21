package pt.xd.kitchendisplay.settings

import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application

/**
 * Runs before the activity rule: Robolectric hands StartActivity's bindService the binder of a
 * SyncService that is not created (so it opens no socket), and, when [licensed], the display starts
 * behind the licence check with the demo configuration.
 */
class DisplayHostRule(private val licensed: Boolean = true) : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(SyncService::class.java).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SyncService::class.java), service.onBind(Intent())
        )
        if (licensed) TestFixtures.saveDemoConfiguration(app)
    }
}
