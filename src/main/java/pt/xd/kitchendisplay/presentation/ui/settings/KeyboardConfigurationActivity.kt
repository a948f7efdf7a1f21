package pt.xd.kitchendisplay.presentation.ui.settings

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import pt.xd.kitchendisplay.presentation.theme.AppTheme

/**
 * Hosts the keyboard configuration screen and passes hardware key presses to the key capture
 * dialog while one is open.
 */
class KeyboardConfigurationActivity : ComponentActivity() {

    /**
     * Set by the capture dialog while it is shown and replaced by KeyCaptureDialogNoOp when it
     * closes.
     */
    private var keyCaptureHandler: (Int) -> Unit = KeyCaptureDialogNoOp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            AppTheme {
                KeyboardConfigurationScreen(
                    onBackClick = { finish() },
                    onKeyCaptureRequest = { handler -> keyCaptureHandler = handler }
                )
            }
        }
    }

    /**
     * While a key is being captured every key goes to the dialog, Escape included. Otherwise
     * Escape closes the screen, the same as navigating back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCaptureHandler !== KeyCaptureDialogNoOp) {
            keyCaptureHandler(keyCode)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
