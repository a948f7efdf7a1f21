package pt.xd.xdmapi.socket_tasks

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.widget.Toast
import androidx.preference.PreferenceManager
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException
import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.R
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.PostDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.MobileConstants

/**
 * Used to connect to products
 */
abstract class SocketXDConnectionsAsyncTask(context: Context, protected var shouldAlert: Boolean
) : AsyncTask<String, String, Int>(), TCPClient.OnMessageReceived {

    var context: Context
        protected set
    /**
     * SharedPreferences instance
     */
    protected var prefs: SharedPreferences
    var toActivity: SendDataFromAsyncTaskToActivity? = null
    protected var dialogTask: ProgressDialogAsyncTask? = null
    protected var serverAnswer: Any? = null

    protected var error: MobileException? = null

    protected var tryCount = 0
    protected var actionMessage: String? = null
    protected var responseTimeout: Int

    /**
     * Part number sent in the next GetDataList request
     */
    protected var part = 0
    protected var neededRuns = 0

    init {
        this.context = context
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference holds seconds as a string, so the default "8" gives 8000 ms. A
        // non-numeric value makes parseInt throw here. Sends pass half of it as the first timeout,
        // for example 4000 and 8000.
        responseTimeout = Integer.parseInt(prefs.getString("pref_key_timeout", "8")!!) * 1000
    }
    constructor(context: Context, shouldAlert: Boolean, dialogTask: ProgressDialogAsyncTask?) : this(context, shouldAlert) {
        this.dialogTask = dialogTask
    }
    constructor(context: Context, shouldAlert: Boolean, dialogTask: ProgressDialogAsyncTask?, neededRuns: Int) : this(context, shouldAlert) {
        this.dialogTask = dialogTask
        this.neededRuns = neededRuns
    }
    /*
     *
     * Aborts with the shared error if the sync was aborted, otherwise shows the connecting message
     *
     */
    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg message: String): Int? {
        // The shared error is copied so onPostExecute reports it. The 0 return tells subclasses to
        // skip sending.
        if(SyncVars.shouldAbort()) {
            error = SyncVars.error
            return 0
        }
        if(dialogTask != null){
            dialogTask!!.temporaryMessage = context.getString(R.string.connecting)
        }
        return 1
    }

    /**
     * Once all needed runs are done the shared counters and error are reset and the dialog is dismissed.<br></br>
     * This method can be overriden by the subclasses if needed.
     */
    @Deprecated("Deprecated in Java")
    override fun onPostExecute(state: Int?) {
        // Reset when this task is the only needed run, or when the shared count has reached the
        // shared target. Subclasses increment SyncVars.countRuns before calling this.
        if (neededRuns == 1 || SyncVars.countRuns == SyncVars.neededRuns) {
            SyncVars.neededRuns = 0
            SyncVars.countRuns = 0
            SyncVars.error =  null
            if(dialogTask != null){
                dialogTask!!.dismiss()
            }
        }
        super.onPostExecute(state)
    }

    /*
    *
    * Resets the shared static data that is used in this package
    *
    */
    fun ResetCountersAndError() {
        SyncVars.neededRuns = 0
        SyncVars.countRuns = 0
        SyncVars.error = null
    }

    /**
     * @return true if the current try count is not 1
     */
    fun isRetry(): Boolean {
        // tryCount starts at 0, so this is also true before any try has been counted.
        return tryCount != 1
    }

    //Methods called when processing a received answer from a socket
    /**
     * @param message
     * @param tcpClient
     * Subclasses should override this method to process the answer/received message
     * as some have more than one answer type.
     *
     * @return	true if the message was handled in this super class
     *
     */
    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class, IOException::class)
    protected open fun handleResponse(message: StringBuilder, tcpClient: TCPClient): Boolean {
        //an answer to a postDataListMessage
        var fullListSize = false
        val receivedMessage = message.toString()
        // Only identifier 0, a PostDataList answer, is handled here. False lets subclasses handle
        // every other message.
        if (MobileConstants.getMessageIdentifier(receivedMessage) != 0) {
            return false
        }

        val postDataList = PostDataListMessage.parse(receivedMessage)!!

        //get a variable for the next getRequest
        fullListSize = postDataList.size == 5000
        postDataList.part.toInt()//get the part sent
        // part is pre-incremented, so the first follow-up request asks for part 1. The request is
        // built before the buffer is cleared, and asks for compression as the answered one did.
        val getDataListMessage = GetDataListMessage(
            postDataList.objectType, Application.get(context).token, ++part
        ).apply { setSupportForCompression(postDataList.objectIsCompressed) }
        handlePostDataList(postDataList)

        //Reset the message
        message.setLength(0)
        message.trimToSize()

        //send another getData if the received part was full
        if (fullListSize) {
            //send the getData request for the next part
            val prepMessage = getDataListMessage.makeDeliverable().prepMessage
            tcpClient.sendMessage(prepMessage,
                responseTimeout/2, responseTimeout
            )
        }
        return true //the message was handled
    }

    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class, IOException::class)
    protected open fun handlePostDataList(message: PostDataListMessage): Boolean {
        //by default nothing is handled in this class
        Toast.makeText(context, R.string.notimplemented, Toast.LENGTH_SHORT).show()
        return false
    }
}
