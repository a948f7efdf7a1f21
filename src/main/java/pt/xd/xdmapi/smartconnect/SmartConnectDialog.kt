/*
 * Activity that hosts SmartConnectFragment in online or offline mode, plus static helpers that
 * build a chooser dialog to launch it. Each chooser button starts this activity for a result with
 * REQUEST_CODE and the chosen mode, and onCreate passes that mode to the fragment through its
 * arguments. The last chooser built is kept in a static field so it can be hidden, replaced or
 * closed later. Leaving through back or finish(View) reports RESULT_CANCELED.
 */
package pt.xd.xdmapi.smartconnect

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.fragment.app.FragmentActivity
import pt.xd.xdmapi.R
import pt.xd.xdmapi.utils.Utils

class SmartConnectDialog : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLocale(this)
        setContentView(R.layout.smartconnect_dialog)

        // A missing extra falls back to online mode, so an Intent without MODE gives 1.
        val mode = intent.getIntExtra(PARAMETER_MODE, MODE_ONLINE)

        // Smart connect fragment
        val fragment = SmartConnectFragment()
        val bundle = Bundle()
        bundle.putInt(PARAMETER_MODE, mode)
        fragment.arguments = bundle

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, fragment)
                .commit()
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * A public method taking a View matches what a layout onClick attribute needs; it records the
     * cancel result before closing.
     */
    fun finish(v: View) {
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        /**
         * Callers compare this code in onActivityResult to recognise results from this activity.
         */
        const val REQUEST_CODE: Int = 100

        const val PARAMETER_MODE: String = "MODE"
        const val MODE_ONLINE = 1
        const val MODE_OFFLINE = 0

        /**
         * Holds only the most recently built chooser; both getAlertDialog overloads overwrite it.
         */
        var smartConnectDialog: AlertDialog? = null

        /**
         * Unlike the Fragment overload, this one neither dismisses the previous chooser nor hides
         * the dialog on a click, and the result goes to the activity.
         */
        fun getAlertDialog(act: Activity): AlertDialog {
            val dialogView: View = act.layoutInflater.inflate(R.layout.select_smartconnect_dialog, null)

            //Initiate smartconnect custom dialog
            dialogView.findViewById<View>(R.id.offline).setOnClickListener { view: View? -> act.startActivityForResult(Intent(act, SmartConnectDialog::class.java).putExtra(PARAMETER_MODE, MODE_OFFLINE), REQUEST_CODE) }
            dialogView.findViewById<View>(R.id.online).setOnClickListener { view: View? -> act.startActivityForResult(Intent(act, SmartConnectDialog::class.java).putExtra(PARAMETER_MODE, MODE_ONLINE), REQUEST_CODE) }

            smartConnectDialog = AlertDialog.Builder(act)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create()

            return smartConnectDialog!!
        }

        fun openAlertDialog(act: Activity) {
            getAlertDialog(act).show()
        }

        fun getAlertDialog(frag: Fragment): AlertDialog {
            val dialogView: View = frag.activity.layoutInflater.inflate(R.layout.select_smartconnect_dialog, null)

            //Initiate smartconnect custom dialog
            dialogView.findViewById<View>(R.id.offline).setOnClickListener { view: View? ->
                frag.startActivityForResult(Intent(frag.activity, SmartConnectDialog::class.java).putExtra(PARAMETER_MODE, MODE_OFFLINE), REQUEST_CODE)
                // Hiding keeps the stored instance alive, so closeAlertDialog can still dismiss it
                // later.
                smartConnectDialog!!.hide()
            }

            dialogView.findViewById<View>(R.id.online).setOnClickListener { view: View? ->
                frag.startActivityForResult(Intent(frag.activity, SmartConnectDialog::class.java).putExtra(PARAMETER_MODE, MODE_ONLINE), REQUEST_CODE)
                smartConnectDialog!!.hide()
            }

            // Any previously built chooser is dismissed before the field is replaced; an exception
            // from that dismiss is ignored.
            runCatching { smartConnectDialog?.dismiss() }
            smartConnectDialog = AlertDialog.Builder(frag.activity)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create()

            return smartConnectDialog!!
        }

        fun openAlertDialog(frag: Fragment) {
            getAlertDialog(frag).show()
        }

        /**
         * The dismiss runs 100 ms later on the current thread's Looper; a null dialog or a failed
         * dismiss only prints a stack trace.
         */
        fun closeAlertDialog() {
            val runnable = Runnable {
                try {
                    smartConnectDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Handler().postDelayed(runnable, 100)
        }
    }
}
