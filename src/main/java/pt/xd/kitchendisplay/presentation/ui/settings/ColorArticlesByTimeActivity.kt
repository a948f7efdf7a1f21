package pt.xd.kitchendisplay.presentation.ui.settings

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dagger.hilt.android.AndroidEntryPoint
import pt.xd.kitchendisplay.presentation.theme.AppTheme

/**
 * Hosts the colour-articles-by-time screen. Saving happens in the screen; this activity only
 * closes itself when the screen navigates back.
 */
@AndroidEntryPoint(ComponentActivity::class)
class ColorArticlesByTimeActivity : Hilt_ColorArticlesByTimeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            AppTheme {
                ColorArticlesByTimeScreen(onBackClick = { finish() })
            }
        }
    }

    /**
     * Escape closes the screen without saving, the same as navigating back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
