/*
 * Launches the ZXing barcode scanner from a support fragment, with a serial-number prompt,
 * optional beep and free orientation, so the scan result returns to that fragment.
 */
package pt.xd.xdmapi.scanner

import androidx.fragment.app.Fragment
import com.google.zxing.integration.android.IntentIntegrator
import pt.xd.xdmapi.R

object ScannerUtils {
    fun openSerialNumberScanner(fragment: Fragment, beepEnabled: Boolean = false) {
        IntentIntegrator.forSupportFragment(fragment).apply {
            setPrompt(fragment.getString(R.string.serial_number_camera_prompt))
            setBeepEnabled(beepEnabled)
            setOrientationLocked(false)
        }.initiateScan()
    }
}
