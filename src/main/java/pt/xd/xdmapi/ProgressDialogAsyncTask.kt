/*
 * Shows a progress dialog as soon as it is built and keeps it open while a background loop waits
 * for dismiss(). Every message change calls publishProgress, so the text is redrawn on the main
 * thread in onProgressUpdate. That text is the permanent message plus any temporary message,
 * joined with <br> and shown as HTML. SIMPLE and COMPLETE pick the layout and the view that shows
 * the message. The secondary constructors fill or hide the title, subtitle and button of the
 * COMPLETE layout. The dialog closes in onPostExecute, so the task must be executed for dismiss()
 * to close it.
 */
package pt.xd.xdmapi

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import pt.xd.xdmapi.utils.Enumerator.ProgressDialogType
import pt.xd.xdmapi.utils.Enumerator.ProgressDialogType.COMPLETE
import pt.xd.xdmapi.utils.Enumerator.ProgressDialogType.SIMPLE
import pt.xd.xdmapi.utils.Utils

class ProgressDialogAsyncTask : AsyncTask<Void?, Void?, Void?> {
    /**
     * Sets the temporary message to the progress dialog and updates UI message.
     */
    var temporaryMessage: String = ""
        set(value) {
            field = value
            publishProgress()
        }
    private val dialogType: ProgressDialogType
    private val alertDialog: AlertDialog?
    private var dismissibleActivity: DismissibleActivity? = null
    /**
     * Written by dismiss() on the caller's thread and read by the background loop, so it needs
     * volatile visibility.
     */
    @Volatile
    private var dismiss = false
    private var message = ""

    constructor(parentActivity: Activity, dialogType: ProgressDialogType) {
        this.dialogType = dialogType
        // Not cancelable, so the back key and outside touches do not close it. Only dismiss() or a
        // back action set through setOnBackPressedAction can end it.
        alertDialog = AlertDialog.Builder(parentActivity, R.style.ProgressDialog)
            .setCancelable(false)
            .setView(
                when(dialogType) {
                    SIMPLE -> R.layout.simple_progress_dialog
                    COMPLETE -> R.layout.complete_progress_dialog
                }
            )
            .create()
        alertDialog!!.show()
    }

    constructor(activity: Activity, dActivity: DismissibleActivity) : this(
        activity,
        SIMPLE
    ) {
        // This activity is told to dismiss only after the dialog has actually been closed in
        // onPostExecute.
        dismissibleActivity = dActivity
    }

    constructor(
        parentActivity: Activity,
        title: String,
        subtitle: String,
        buttonContent: String,
        onButtonClicked: () -> Unit
    ) : this(parentActivity, COMPLETE) {
        alertDialog?.also { alertDialog ->
            alertDialog.findViewById<TextView>(R.id.title_text_view)?.also {
                it.text = title
            }
            alertDialog.findViewById<TextView>(R.id.subtitle_text_view)?.also {
                it.text = subtitle
            }
            alertDialog.findViewById<TextView>(R.id.progress_button)?.also {
                it.text = buttonContent
                it.setOnClickListener {
                    onButtonClicked.invoke()
                }
            }
        }
    }

    constructor(parentActivity: Activity, subtitle: String) : this(
        parentActivity,
        COMPLETE
    ) {
        // The title is hidden and its top margin is moved to the subtitle, so the subtitle takes
        // the title's place. A title margin of 24 gives the subtitle a margin of 24. Without
        // margin params it gets 0.
        var subtitleTopMargin = 0
        alertDialog?.also { alertDialog ->
            alertDialog.findViewById<TextView>(R.id.title_text_view)?.also {
                it.visibility = View.GONE
                subtitleTopMargin = (it.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?:0
            }
            alertDialog.findViewById<TextView>(R.id.subtitle_text_view)?.also {
                it.text = subtitle
                addTitleTopMarginToSubtitleView(parentActivity, it, subtitleTopMargin)
            }
        }
        setButtonVisibility(View.GONE)
    }

    private fun addTitleTopMarginToSubtitleView(
        activity: Activity,
        subtitleView: TextView,
        titlePreviousTopMargin: Int
    ) {
        (subtitleView.layoutParams as ViewGroup.MarginLayoutParams).also {
            // Reassigning layoutParams makes the view apply the changed margin. The cast above
            // requires margin-type params.
            it.topMargin = titlePreviousTopMargin
            subtitleView.layoutParams = it
        }
    }

    constructor(parentActivity: Activity, title: String, subtitle: String) : this(
        parentActivity,
        COMPLETE
    ) {
        alertDialog?.also { alertDialog ->
            alertDialog.findViewById<TextView>(R.id.title_text_view).also {
                it?.text = title
            }
            alertDialog.findViewById<TextView>(R.id.subtitle_text_view).also {
                it?.text = subtitle
            }
        }
        setButtonVisibility(View.GONE)
    }

    fun dismiss() {
        dismiss = true
        publishProgress()
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Void? {
        // Keeps the task running until dismiss() is called
        while (!dismiss) {
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        return null
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: Void?) {
        try {
            // Runs on the main thread after the loop ends. A dialog that is no longer showing is
            // left alone, and its activity is not notified.
            if (alertDialog != null && alertDialog.isShowing) {
                alertDialog.dismiss()
                dismissibleActivity?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onProgressUpdate(vararg values: Void?) {
        // A local copy, so the temporary text is displayed without joining the stored message.
        // With message "A" and temporary "B", the dialog shows A<br>B and message stays "A".
        var message = message
        if (temporaryMessage.isNotEmpty()) {
            if (message.isNotEmpty()) {
                message += "<br>"
            }
            message += temporaryMessage
        }
        alertDialog?.also { alertDialog ->
            val messageView: TextView = alertDialog.findViewById<TextView>(
                when(dialogType) {
                    SIMPLE -> R.id.progressMessage
                    COMPLETE -> R.id.progress_message_text_view
                }
            )!!
            // Html.fromHtml turns each <br> separator into a line break.
            messageView.text = Html.fromHtml(message)
        }

        super.onProgressUpdate(*values)
    }

    /**
     * Sets the message to the progress dialog and resets temporary message.
     */
    fun setMessage(msg: String) {
        // Clearing temporaryMessage through its setter also publishes, so this method publishes
        // twice.
        message = msg
        temporaryMessage = ""
        publishProgress()
    }

    /**
     * Appends permanently: from "" adding "x" gives "x", and then adding "y" gives x<br>y.
     */
    fun addMessage(msg: String) {
        if (message.isNotEmpty()) {
            message += "<br>"
        }
        message += msg
        publishProgress()
    }

    /**
     * Sets an action to the BACK key press whenever this alert dialog is showing.
     */
    fun setOnBackPressedAction(action: () -> Unit) {
        alertDialog?.setOnKeyListener { di: DialogInterface?, i: Int, event: KeyEvent ->
            if (i == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                action.invoke()
                return@setOnKeyListener true
            }
            false
        }
    }

    /**
     * This method is only available for COMPLETE ProgressDialogs, SIMPLE dialog type do not have button component.
     *
     * @param visibility The visibility state.
     */
    fun setButtonVisibility(visibility: Int) {
        // SIMPLE layouts have no button, so the call throws there. A missing COMPLETE button is
        // silently skipped.
        val progressButton: TextView? = when (dialogType) {
            SIMPLE -> throw UnsupportedOperationException("This method is only available for COMPLETE ProgressDialogs, SIMPLE dialog type do not have button component.")
            COMPLETE -> alertDialog?.findViewById(R.id.progress_button)
        }
        progressButton?.visibility = visibility
    }
}
