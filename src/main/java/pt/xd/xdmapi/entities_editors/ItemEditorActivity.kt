/*
 * Lets the user edit a MobileItem that arrives in the launching intent and posts the edited copy.
 * onCreate reads the item and a separate item id from the intent extras, then copies the item's
 * name, short name, five prices and ask-price flag into the form. The confirm listener builds a
 * new MobileItem from the form and falls back to the original's values for any price that fails to
 * parse. It then starts a progress dialog task and queues a PostMobileItemMessage on a send task.
 * originalItem is the state that onCreate and the listener share.
 */
package pt.xd.xdmapi.entities_editors

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.PostMobileItemMessage
import pt.xd.xdmapi.socket_tasks.SendToXDorGCAsyncTask
import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.Enumerator
import pt.xd.xdmapi.utils.Utils
import pt.xd.xdmapi.views.ActionBar

class ItemEditorActivity : Activity() {

    /**
     * Assigned in onCreate before the listener exists; the listener reads the id and the fallback
     * prices from it.
     */
    private var originalItem: MobileItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLocale(this)
        setContentView(R.layout.item_editor_activity)
        val application  = applicationContext as Application
        val idValue: EditText = findViewById(R.id.idValue)
        val nameValue: EditText = findViewById(R.id.nameValue)
        val shortNameValue: EditText = findViewById(R.id.shortNameValue)
        val pvp1Value: EditText = findViewById(R.id.PVP1Value)
        val pvp2Value: EditText = findViewById(R.id.PVP2Value)
        val pvp3Value: EditText = findViewById(R.id.PVP3Value)
        val pvp4Value: EditText = findViewById(R.id.PVP4Value)
        val pvp5Value: EditText = findViewById(R.id.PVP5Value)
        val isAskPrice: CheckBox = findViewById(R.id.isAskPrice)
        val confirmButton: LinearLayout = findViewById(R.id.button1)
        val actionBar: ActionBar = findViewById(R.id.actionBar2)
        // Defaults to 0 when the extra is absent. It goes to PostMobileItemMessage alongside
        // newItem rather than inside it.
        val itemId = intent.getIntExtra(INTENT_PARAMETER_ITEM_ID, 0)
        // The caller must put a MobileItem under INTENT_PARAMETER_ITEM; the non-null cast accepts
        // nothing else.
        originalItem = intent.getSerializableExtra(INTENT_PARAMETER_ITEM) as MobileItem

        actionBar.title.text  = originalItem!!.name
        idValue.setText(originalItem!!.id)
        // A null name or short name leaves its field blank, and confirming then sends the blank
        // text back, not null.
        if(originalItem!!.name != null) nameValue.setText(originalItem!!.name)
        if(originalItem!!.shortName != null) shortNameValue.setText(originalItem!!.shortName)
        // The prices are shown with toString, so a price of 2.5 appears as "2.5" and parses back
        // to the same value on confirm.
        pvp1Value.setText(originalItem!!.retailPrice1.toString())
        pvp2Value.setText(originalItem!!.retailPrice2.toString())
        pvp3Value.setText(originalItem!!.retailPrice3.toString())
        pvp4Value.setText(originalItem!!.retailPrice4.toString())
        pvp5Value.setText(originalItem!!.retailPrice5.toString())
        isAskPrice.isChecked = originalItem!!.askPrice

        confirmButton.setOnClickListener {
            // The item starts fresh, so only the id, ask-price flag, names and five prices are set
            // from here; every other MobileItem field keeps its constructor default.
            val newItem = MobileItem()
            newItem.id = originalItem!!.id

            newItem.askPrice = isAskPrice.isChecked

            newItem.shortName = shortNameValue.text.toString()
            newItem.name = nameValue.text.toString()

            // A price that fails to parse, such as "1,5" or an empty field, keeps the original
            // price. The other fields are still sent.
            try {
                newItem.retailPrice1 = pvp1Value.text.toString().toDouble()
            } catch (e:Exception) {
                e.printStackTrace()
                newItem.retailPrice1 = originalItem!!.retailPrice1
            }
            try {
                newItem.retailPrice2 = pvp2Value.text.toString().toDouble()
            } catch (e:Exception) {
                e.printStackTrace()
                newItem.retailPrice2 = originalItem!!.retailPrice2
            }
            try {
                newItem.retailPrice3 = pvp3Value.text.toString().toDouble()
            } catch (e:Exception) {
                e.printStackTrace()
                newItem.retailPrice3 = originalItem!!.retailPrice3
            }
            try {
                newItem.retailPrice4 = pvp4Value.text.toString().toDouble()
            } catch (e:Exception){
                e.printStackTrace()
                newItem.retailPrice4 = originalItem!!.retailPrice4
            }
            try {
                newItem.retailPrice5 = pvp5Value.text.toString().toDouble()
            } catch (e:Exception){
                e.printStackTrace()
                newItem.retailPrice5 = originalItem!!.retailPrice5
            }

            // The dialog task is started first and then handed to the send task.
            val progressDialogAsyncTask = ProgressDialogAsyncTask(this, Enumerator.ProgressDialogType.SIMPLE)
            // The token is read from the Application when the user taps confirm, not when the
            // activity is created.
            val dm: DeliverableMessage = PostMobileItemMessage(newItem, itemId, application.token).makeDeliverable()
            progressDialogAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            // On the serial executor, sends from repeated taps run one at a time in tap order,
            // although each tap starts its own dialog task.
            SendToXDorGCAsyncTask(this, progressDialogAsyncTask, getString(R.string.updatedsuccesfully), 1)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,dm.prepMessage)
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
         * Extra keys that callers must use to pass the item id and the MobileItem.
         */
        const val INTENT_PARAMETER_ITEM_ID = "itemId"
        const val INTENT_PARAMETER_ITEM = "item"
    }
}
