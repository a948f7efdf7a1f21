/*
 * Lets the user edit a MobileUser's name and phone numbers and posts the result. onCreate reads
 * the user as a Parcelable extra and a separate user id as an int extra. It fills the form and
 * wires the confirm button only when the user is present. On confirm it builds a new MobileUser
 * from the three edited fields and copies everything else from the original. It then starts a
 * progress dialog task and queues a PostMobileUserMessage on a send task.
 */
package pt.xd.xdmapi.entities_editors

import android.app.Activity
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.networkmessages.PostMobileUserMessage
import pt.xd.xdmapi.socket_tasks.SendToXDorGCAsyncTask
import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.Enumerator
import pt.xd.xdmapi.utils.Utils
import pt.xd.xdmapi.views.ActionBar

class UserEditorActivity : Activity() {

    /**
     * Set once in onCreate; the confirm listener reads the id, password and permission flags from
     * it.
     */
    private var originalUser: MobileUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLocale(this)
        setContentView(R.layout.user_editor_activity)
        val application  = applicationContext as Application
        val actionBar = findViewById<ActionBar>(R.id.actionBar2)
        val idValue = findViewById<EditText>(R.id.idValue)
        val nameValue = findViewById<EditText>(R.id.nameValue)
        val phoneValue = findViewById<EditText>(R.id.phoneValue)
        val mobilePhoneValue = findViewById<EditText>(R.id.mobilePhoneValue)
        val confirmButton = findViewById<LinearLayout>(R.id.button1)
        // Falls back to 0 when the extra is missing and is sent next to the user, not inside it.
        val userId = intent.getIntExtra(INTENT_PARAMETER_USER_ID, 0)
        // From API 33 the typed overload is used; older versions need the deprecated untyped call.
        // Both return null when the extra is absent.
        originalUser = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(INTENT_PARAMETER_USER,
                MobileUser::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(INTENT_PARAMETER_USER)
        }

        // When no user was passed, the fields stay empty and confirm gets no listener, so tapping
        // it does nothing.
        if (originalUser != null) {

            actionBar.title.text  = originalUser!!.name
            idValue.setText(originalUser!!.id.toString())
            nameValue.setText(originalUser!!.name)
            phoneValue.setText(originalUser!!.phone)
            mobilePhoneValue.setText(originalUser!!.mobilePhone)

            confirmButton.setOnClickListener {
                // Only the name, mobile phone and phone come from the form. The id, password and
                // every permission flag are carried over unchanged from originalUser.
                val newUser = MobileUser(
                    originalUser!!.id,
                    nameValue.text.toString(),
                    originalUser!!.password,
                    mobilePhoneValue.text.toString(),
                    phoneValue.text.toString(),
                    isSupervisor = originalUser!!.isSupervisor,
                    canVoidOrders = originalUser!!.canVoidOrders,
                    canCloseAccount = originalUser!!.canCloseAccount,
                    canTransfer = originalUser!!.canTransfer,
                    canMakeDiscounts = originalUser!!.canMakeDiscounts,
                    canMakePartialPayments = originalUser!!.canMakePartialPayments,
                    canChangeSettings = originalUser!!.canChangeSettings,
                    canRenameTable = originalUser!!.canRenameTable,
                    canMakeOffers = originalUser!!.canMakeOffers,
                    isVisibleInMobilePos = originalUser!!.isVisibleInMobilePos
                )
                // Started before the send task, which receives it.
                val progressDialogAsyncTask = ProgressDialogAsyncTask(this, Enumerator.ProgressDialogType.SIMPLE)
                progressDialogAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // Gets the application context rather than the activity. Sends from repeated taps
                // are queued on the serial executor and run in order.
                SendToXDorGCAsyncTask(
                    this.applicationContext, progressDialogAsyncTask, getString(R.string.updatedsuccesfully), 1)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                        PostMobileUserMessage(newUser,userId,application.token)
                            .makeDeliverable().prepMessage
                    )
            }
        }
    }

    /**
     * Ignores its View argument and only closes the activity.
     */
    fun finish(v: View) {
        finish()
    }

    companion object {
        /**
         * Extra keys that callers must use for the user id and the Parcelable MobileUser.
         */
        const val INTENT_PARAMETER_USER_ID = "userId"
        const val INTENT_PARAMETER_USER = "user"
    }
}
