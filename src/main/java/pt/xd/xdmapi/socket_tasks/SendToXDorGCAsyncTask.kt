/*
 * Sends one prepared message to the terminal over TCP in the background, then turns the reply into
 * either success or a MobileException and shows the outcome in a toast. doInBackground first
 * defers to the base class, which returns 0 when a shared sync abort is pending. Otherwise
 * TCPClient sends message[0] with this task as its listener, so replies reach messageReceived and
 * handleResponse, which may set error. onPostExecute bumps the shared SyncVars.countRuns before
 * the base class decides whether every run is done.
 */
package pt.xd.xdmapi.socket_tasks

import android.app.Activity
import android.content.Context
import android.widget.Toast
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.networkmessages.PostMobileFileMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.utils.MobileConstants

class SendToXDorGCAsyncTask : SocketXDConnectionsAsyncTask {
    private var alertString: String? = null
    private var closeActivity = false

    internal var activity: Activity? = null

    constructor(context: Context, dialogTask: ProgressDialogAsyncTask?) : super(context, true, dialogTask) {
        alertString = context.getString(R.string.updated)
    }
    constructor(context: Context, dialogTask: ProgressDialogAsyncTask?, alertString: String?) : super(context, true, dialogTask) {
        this.alertString = alertString
    }
    /**
     * neededRuns lets several tasks share one dialog, which is dismissed only once the shared run
     * count reaches the needed count.
     */
    constructor(context: Context, dialogTask: ProgressDialogAsyncTask?, alertString: String?, neededRuns: Int) : super(context, true, dialogTask, neededRuns) {
        this.alertString = alertString
    }
    /**
     * Finishes the given activity after the send when [closeActivity] is true.
     * @param activity
     * @param dialogTask
     * @param alertString
     * @param neededRuns
     * @param closeActivity
     */
    constructor(activity: Activity, dialogTask: ProgressDialogAsyncTask?, alertString: String?, neededRuns: Int, closeActivity: Boolean
    ) : super(activity, true, dialogTask, neededRuns) {
        // Only this constructor sets activity and closeActivity, so only it can finish an activity
        // after the send.
        this.alertString = alertString
        this.closeActivity = closeActivity
        this.activity = activity
    }

    /**
     * Sends without a progress dialog and without alerts.
     * @param context
     */
    constructor(context: Context) : super(context, false) {
        // shouldAlert is false here, so the success toast is suppressed, but errors are still
        // shown.
        alertString = context.getString(R.string.updated)
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg message: String): Int {
        val nextAction = super.doInBackground(*message)

        // A base result of 0 means the sync was aborted: sending is skipped and error already
        // holds SyncVars.error.
        if (nextAction == null || nextAction != 0) {
            /*	Send the message and get the connection state	*/
            val conErrRet = TCPClient(this).sendMessage(message[0],
                responseTimeout/2,
                responseTimeout
            )
            // Code 2 becomes error 905, code 3 keeps whatever handleResponse set during the
            // exchange, and every other code becomes error 500.
            error = when (conErrRet) {
                2 -> MobileException(905)
                3 -> error
                else -> MobileException(500)
            }
            if (error != null)
                AppLogger.logMobileException(
                    error!!,
                    context.getString(R.string.error_sending_data_to_terminal)
                )
            // The raw connection code is what onPostExecute later receives as state.
            return conErrRet
        }
        return 0
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(state: Int?) {
        // Counted before the base call so that its comparison with SyncVars.neededRuns includes
        // this run.
        SyncVars.countRuns += 1
        if (error == null) {
            if (shouldAlert && alertString != null) {
                Toast.makeText(context, alertString, Toast.LENGTH_SHORT).show()
            }
        } else {
            // Errors are shown regardless of shouldAlert.
            Toast.makeText(context, error!!.toString(context), Toast.LENGTH_SHORT).show()
        }
        if (closeActivity && activity != null) {
            activity!!.finish()
        }

        super.onPostExecute(state)
    }

    override fun messageReceived(message: StringBuilder, tcpClient: TCPClient) {
        try {
            handleResponse(message, tcpClient)
        } catch (e: Exception) {
            // Any exception from parsing is recorded as error 1000 instead of propagating into
            // TCPClient.
            error = MobileException(1000)
            AppLogger.logError(
                R.string.unexpected_error_processing_send_data_message, throwable = e
            )
        }
    }

    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class, IOException::class)
    protected override fun handleResponse(message: StringBuilder, tcpClient: TCPClient): Boolean {
        //SocketXDConnectionsAsynctask handles the PostDataListMessage messages
        if (super.handleResponse(message, tcpClient)) {
            return true
        }

        // A reply starting with any of these prefixes is a success and leaves error untouched.
        val validMessageStart = arrayOf(
            "MOBILEITEMSYNCSUCCESS", "MOBILEBOARDSYNCSUCCESS", "MOBILEUSERSYNCSUCCESS",
            "POSTONLINEORDERCOMPLETED", "POSTFILECOMPLETED", "POSTINBOXSYNCSUCCESS",
            "MESSAGEOK"
        )

        for (identifier in validMessageStart) {
            if (message.startsWith(identifier)) {
                return true
            }
        }
        // Identifier 10 marks a failure reply whose parsed id and description become the error;
        // any other unrecognised reply becomes error 1000.
        if (MobileConstants.getMessageIdentifier(message.toString()) == 10) {
            val failError = PostMobileFileMessage.parseFailureMessage(
                message.toString(),
                context
            )
            error = MobileException(failError.errorId, null, failError.errorDescription)
        } else {
            error = MobileException(1000)
        }
        return true
    }

}
