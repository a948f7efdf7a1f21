package pt.xd.kitchendisplay

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity

@RunWith(RobolectricTestRunner::class)
class StartSmokeTest {
    @Test
    fun startActivityComesUp() {
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        println("ACTIVITY: " + controller.get())
    }
}
