package pt.xd.kitchendisplay.settings

import pt.xd.kitchendisplay.isShown
import pt.xd.kitchendisplay.waitOnMain
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.di.DemoTeardownEntryPoint
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity
import pt.xd.kitchendisplay.utils.Application

/** The language chosen in the application settings is the one the display and its settings speak. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LanguageTest {
    @get:Rule(order = 0)
    val host = DisplayHostRule(seed = ::tableNamedByItsNumberKept)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<StartActivity>()

    @Test
    fun choosingEspanolShowsTheDisplayAndItsSettingsInSpanish() {
        val settings = compose.openDeviceSettings()
        compose.searchSettings("Language")
        compose.clickSetting("Language")
        compose.onNode(hasText("Español") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()

        // The choice restarts the launcher activity (CLEAR_TOP closes the settings above it), which
        // starts in the chosen language.
        assertEquals(StartActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component?.className)
        settings.controller.pause().stop().destroy()
        compose.activityRule.scenario.recreate().moveToState(Lifecycle.State.RESUMED)
        // The order card, the top bar and the drawer.
        compose.waitOnMain { compose.isShown("Mesa 5") }
        compose.onNodeWithContentDescription("Más antiguos primero").assertExists()

        compose.onNodeWithContentDescription("Menú").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Dispositivo").performClick()
        compose.waitForIdle()
        compose.screenFromDisplay(ComposeApplicationSettingsActivity::class.java)
        compose.waitOnMain { compose.isShown("Idioma") && compose.isShown("Actual: Español") }
    }

    /** Order 101 at table 5, sent as a POS that names its tables by number sends it, so the card words it itself. */
    private fun tableNamedByItsNumberKept(app: Application) = runBlocking {
        EntryPointAccessors.fromApplication(app, DemoTeardownEntryPoint::class.java).ordersRepository()
            .addOrder(TestFixtures.sampleOrder(101).apply { setTableDescription("") })
    }
}
