package pt.xd.kitchendisplay

import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.SecurePreferences

/**
 * The app's Application as Robolectric creates it for each test (robolectric.properties). The
 * encrypted preferences are cached process-wide, and a previous test's app can still be at work in
 * the background (an outbox send's smart reconnect reads the token through them): with the cache
 * empty, that read caches the old app's preferences, and Hilt hands them to this app's singletons.
 * So this app's own preferences are cached in one step, under the cache's lock, before Hilt builds
 * anything; the test rules leave the cache alone.
 */
class TestApplication : Application() {
    override fun onCreate() {
        synchronized(SecurePreferences) {
            SecurePreferences.clearCache()
            SecurePreferences.getEncryptedPreferences(this)
        }
        super.onCreate()
    }
}
