package pt.xd.kitchendisplay.presentation.ui.settings

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.theme.AppTheme

/**
 * Interface settings, opened from the drawer. Every change is stored as it is made, so closing
 * the screen needs no result.
 */
class ComposeInterfaceSettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            AppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    InterfaceSettingsScreen(onNavigateBack = { finish() })
                }
            }
        }
    }

    /**
     * Escape closes the screen, the same as navigating back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
