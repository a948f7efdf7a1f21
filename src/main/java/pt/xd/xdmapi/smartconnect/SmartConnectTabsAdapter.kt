/*
 * Obtains a device configuration through a Smart Connect screen, either online or offline, and
 * hands it back as the activity result. When mode is 1 the pager shows a login page and a
 * credentials list page; any other mode shows only the login page with a pair code field. Online,
 * the login action fetches credentials through XDApi and drops expired ones. It stores them in the
 * shared result list, refreshes the list page and asks the fragment to advance, and tapping an
 * entry requests that credential's device configuration. Offline, the pair code goes straight to
 * DeviceAuthClient. Both paths run their work through CallableTask, set RESULT_OK and finish the
 * activity on success, and show a toast and log on failure.
 */
package pt.xd.xdmapi.smartconnect

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.viewpager.widget.PagerAdapter

import java.io.IOException

import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.entities.myxd.MyXDCredentials
import pt.xd.xdmapi.entities.myxd.MyXDLogin
import pt.xd.xdmapi.networkutils.XDApi
import pt.xd.xdmapi.udpclient.DeviceAuthClient
import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.CallableTask
import pt.xd.xdmapi.utils.Device
import pt.xd.xdmapi.utils.TaskCallback

import retrofit2.HttpException

/**
 * Implements OnKeyListener so that Enter or D-pad centre in the last input field runs the same
 * action as the page button.
 */
class SmartConnectTabsAdapter internal constructor(private val fragment: SmartConnectFragment, private val mode: Int) : PagerAdapter(), View.OnKeyListener {

    /**
     * Shared by the list page's adapter and the item click handler, so it is refilled in place
     * with clear and addAll rather than reassigned; list positions index directly into it.
     */
    private val result = ArrayList<MyXDCredentials>()
    /**
     * Created only on the first inflation of the list page, so a re-created page reuses the
     * adapter already bound to result.
     */
    private var credentialsAdapter: CredentialsAdapter? = null
    /**
     * Set only when the list page is inflated; updateCredentialsView dereferences it with !!, so
     * the list page must have been instantiated before credentials arrive.
     */
    private var title: TextView? = null
    /**
     * requireActivity throws if the fragment is not attached, so the adapter must be built after
     * attachment.
     */
    private val act: Activity = fragment.requireActivity()
    private val application: Application = Application.get(act)

    override fun getCount(): Int {
        // Online mode has a login page and a credentials list page
        return if (mode == 1) 2 else 1
    }

    /**
     * No page titles are shown.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }

    /**
     * instantiateItem returns the page view itself as the key, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj === view
    }

    /**
     * getCount reports only one or two pages, so position is 0 for the login page or 1 for the
     * list page.
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val layout: View?

        when(position) {
            0 -> layout = generateLoginPage(collection)
            1 -> layout = generateCredentialsList(collection)
            else -> layout = null
        }

        // The view is added to the pager before it is returned as the page key that destroyItem
        // later removes.
        collection.addView(layout)
        return layout!!
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    /**
     * Both modes inflate the same layout and hide the fields they do not use.
     */
    private fun generateLoginPage(parent: ViewGroup): View {
        val layout = (act.layoutInflater.inflate(R.layout.smartconnect_login_tab,
                parent, false))

        val user = layout.findViewById<EditText>(R.id.user)
        val password = layout.findViewById<EditText>(R.id.password)
        val pairCode = layout.findViewById<EditText>(R.id.pairCode)
        val description = layout.findViewById<TextView>(R.id.description)

        if (mode == 1) {
            description.text = "Smart Connect Online"
            // Online login is prefilled with the stored license, or with the default license
            // string when none is stored.
            var user_txt = application.license
            if (user_txt.isEmpty())
                user_txt = act.getString(R.string.defaultlicense)
            user.setText(user_txt)
            pairCode.visibility = View.GONE
            Device.callKeyboard(act, user)
        } else {
            description.text = "Smart Connect Offline"
            user.visibility = View.GONE
            password.visibility = View.GONE
            Device.callKeyboard(act, pairCode)
        }

        val button1 = layout.findViewById<View>(R.id.button1)

        // The button passes the inflated page while onKey passes the root view; buttonAction looks
        // the input fields up by id from whichever view it gets.
        button1.setOnClickListener { buttonAction(layout) }
        // Only the last visible field in each mode submits on Enter: password online, pair code
        // offline.
        password.setOnKeyListener(this)
        pairCode.setOnKeyListener(this)

        return layout
    }

    private fun generateCredentialsList(parent: ViewGroup): View {

        val layout = (act.layoutInflater
                .inflate(R.layout.smartconnect_list_tab,
                        parent, false))

        if (credentialsAdapter == null)
            credentialsAdapter = CredentialsAdapter(act, result)

        title = layout.findViewById(R.id.title)
        val listView = layout.findViewById<ListView>(R.id.listView)
        listView.adapter = credentialsAdapter

        // The position matches an index in result because the adapter was built over that same
        // list.
        listView.setOnItemClickListener { _, _, position, _ ->
            val credential = result[position]
            sendDeviceConfigurationRequest(credential)
        }
        return layout
    }

    /**
     * One credential uses the singular string; for example, 3 credentials format foundcredentials
     * with "3".
     */
    private fun updateCredentialsView() {
        if (result.size == 1)
            title!!.text = act.getString(R.string.foundcredential)
        else
            title!!.text =act.getString(R.string.foundcredentials,
                    result.size.toString())
        credentialsAdapter!!.notifyDataSetChanged()
    }

    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Reacting only to ACTION_DOWN triggers the action once per press instead of again on key
        // up.
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                buttonAction(view.rootView)
                // Consuming the key stops the field from also handling Enter; all other keys
                // return false so typing still works.
                return true
            }
        }
        return false
    }

    private fun buttonAction(view: View) {
        if (1 == mode) {
            onlineButtonAction(view)
        } else {
            offlineButtonAction(view)
        }
    }

    /**
     * Reads the user and password fields when the login runs, sends them with the application id
     * to matchCredentials, and passes the unexpired matches to the callback.
     */
    private fun onlineButtonAction(view: View) {
        val userET = view.findViewById<EditText>(R.id.user)
        val passwordET = view.findViewById<EditText>(R.id.password)

        CallableTask.invoke<ArrayList<MyXDCredentials>>(
                {
                    val myxdLogin = MyXDLogin()
                    myxdLogin.user = userET.editableText.toString()
                    myxdLogin.pass = passwordET.editableText.toString()
                    myxdLogin.appType = Application.get(act).id
                    val result =  ArrayList(XDApi.apiClient.matchCredentials(myxdLogin))
                    // Keep only credentials that have not expired yet
                    val arrayList = ArrayList<MyXDCredentials>()
                    for (c: MyXDCredentials in result)
                        // The expiry is compared with epoch milliseconds; a credential expiring
                        // exactly now fails the check and is dropped.
                        if (c.expirationDate > System.currentTimeMillis())
                            arrayList.add(c)
                    return@invoke arrayList
                },
                object: TaskCallback<ArrayList<MyXDCredentials>> {
                    override fun success(result: ArrayList<MyXDCredentials>) {
                        val extras = Bundle()
                        extras.putSerializable("credentials", result)
                        // An empty list means there was no match or every match had expired; the
                        // user stays on the login page.
                        if (result.isEmpty()) {
                            Toast.makeText(act, R.string.errorsync10,
                                    Toast.LENGTH_LONG).show()
                            AppLogger.logError(R.string.expired_online_connections)
                        } else {
                            AppLogger.logDebug("Smart Connect Online: "
                                    + result.size
                                    + " credentials found.")
                            // The list is refilled in place, not reassigned, so the existing
                            // CredentialsAdapter sees the new entries.
                            this@SmartConnectTabsAdapter.result.clear()
                            this@SmartConnectTabsAdapter.result.addAll(result)
                            // Title and list are refreshed before the fragment moves to the list
                            // page.
                            updateCredentialsView()
                            fragment.goToNextPage()
                        }
                    }

                    // A 401 resets the API client before reporting an expired session, 404 reports
                    // invalid credentials, and 500 shows MobileException code 1000. Any other HTTP
                    // code, an IOException and every other exception all show errorsync14 and log
                    // the exception.
                    override fun error(e: Exception) {
                        if (e is HttpException) {
                            when(e.code()) {
                                401 -> {
                                    // The current API client is discarded before the user is told
                                    // the session expired.
                                    XDApi.resetApiClient()
                                    Toast.makeText(act, 
                                            R.string.errorsync9, Toast.LENGTH_LONG)
                                            .show()
                                    AppLogger.logError(R.string.expired_session_online_connection)
                                }

                                404 -> {
                                    Toast.makeText(act,
                                            R.string.errorsync4, Toast.LENGTH_LONG).show()
                                    AppLogger.logError(R.string.invalid_credentials_online_connection)
                                }
                                
                                500 -> {
                                    val mobileException = MobileException(1000)
                                    Toast.makeText(act,
                                            mobileException.toString(act), Toast.LENGTH_LONG).show()
                                    AppLogger.logMobileException(mobileException)
                                }

                                else -> {
                                    Toast.makeText(act,
                                            R.string.errorsync14, Toast.LENGTH_LONG).show()
                                    AppLogger.logError(R.string.unexpected_error_establishing_online_connection, throwable = e)
                                }
                            }
                        } else if (e is IOException) {
                            Toast.makeText(act,
                                    R.string.errorsync14, Toast.LENGTH_LONG).show()
                            AppLogger.logError(R.string.unexpected_error_establishing_online_connection, throwable = e)
                        } else {
                            Toast.makeText(act,
                                    R.string.errorsync14, Toast.LENGTH_LONG).show()
                            AppLogger.logError(R.string.unexpected_error_establishing_online_connection, throwable = e)
                        }
                    }
                })
    }

    private fun offlineButtonAction(view: View) {
        val pairCodeET = view.findViewById<EditText>(R.id.pairCode)
        val pairCode = pairCodeET.text.toString()

        // An empty pair code only shows a short prompt, and no request is sent.
        if (pairCode.isEmpty())
            Toast.makeText(act,
                    R.string.pleasewrite, Toast.LENGTH_SHORT).show()
        else {
            val auth = MyXDCredentials()
            // The pair code is used as the authorization of a new credentials object for
            // DeviceAuthClient.
            auth.authorization = pairCode

            CallableTask.invoke<DeviceConfiguration>(
                    {
                        val deviceAuthClient = DeviceAuthClient(act, auth)
                        deviceAuthClient.requestDeviceConfiguration()
                    },
                    object: TaskCallback<DeviceConfiguration> {
                        override fun success(result: DeviceConfiguration) {
                            AppLogger.logDebug("Smart Connect Offline: "
                                    + act.getString(R.string.authsuccess)
                                    + " License: " + result.licence + ".")
                            Toast.makeText(act,
                                    R.string.authsuccess, Toast.LENGTH_SHORT).show()
                            // Besides the configuration, the offline result carries the licence
                            // and, under "password", the pair code.
                            val intent = Intent().putExtra("deviceConfiguration", result)
                                    .putExtra("license", result.licence).putExtra("password", auth.authorization)
                            act.setResult(Activity.RESULT_OK, intent)
                            // Finishing right after setResult returns the configuration to the
                            // calling activity.
                            act.finish()
                        }

                        override fun error(e: Exception) {
                            // With no message and no code there is nothing to show, so this
                            // case is only logged and no toast is shown.
                            if (e.message == null && e !is MobileException) {
                                AppLogger.logError(R.string.unexpected_error_establishing_offline_connection, throwable = e)
                            } else {
                                // DeviceAuthClient's refusal carries its code; otherwise the device
                                // replies with "ERROR<code>[EOM]"; extract the numeric code
                                val mobileException = (e as? MobileException) ?: try {
                                    // For example, "ERROR12[EOM]" becomes "12" and then code 12; a
                                    // non-numeric remainder throws inside the try and yields null.
                                    MobileException(e.message!!.replace("ERROR", "")
                                            .replace("[EOM]", "").toInt())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                if (mobileException != null) {
                                    Toast.makeText(act, mobileException.toString(act), Toast.LENGTH_LONG)
                                            .show()
                                } else {
                                    // Code 500 is the fallback message when no code could be
                                    // extracted.
                                    Toast.makeText(act, MobileException(500).toString(act), Toast.LENGTH_LONG)
                                            .show()
                                }

                                // An extracted code is logged as a MobileException; otherwise the
                                // raw exception is logged with the offline message.
                                if (mobileException != null) {
                                    AppLogger.logMobileException(mobileException)
                                } else {
                                    AppLogger.logError(R.string.unexpected_error_establishing_offline_connection, throwable = e)
                                }

                            }
                        }
                    })
        }
    }

    /**
     * Sends the tapped online credential to DeviceAuthClient. Unlike the offline path, a success
     * returns only the configuration, without licence or password extras.
     */
    private fun sendDeviceConfigurationRequest(selectedCredentials: MyXDCredentials) {
        CallableTask.invoke<DeviceConfiguration>(
                {
                    val deviceAuthClient = DeviceAuthClient(act, selectedCredentials)
                    deviceAuthClient.requestDeviceConfiguration()
                },
                object: TaskCallback<DeviceConfiguration> {
                    override fun success(result: DeviceConfiguration) {
                        Toast.makeText(act, R.string.authsuccess,
                                Toast.LENGTH_SHORT).show()
                        AppLogger.logDebug("Smart Connect Online: "
                                + act.getString(R.string.authsuccess)
                                + " Device configuration: " + result + ".")
                        val intent = Intent().putExtra("deviceConfiguration", result)
                        act.setResult(Activity.RESULT_OK, intent)
                        act.finish()
                    }

                    override fun error(e: Exception) {
                        // As offline, an exception with no message that is not a MobileException
                        // is only logged, with no toast.
                        if (e.message == null && e !is MobileException) {
                            AppLogger.logError(R.string.unexpected_error_sending_device_config_request, throwable = e)
                        } else {
                            // DeviceAuthClient's refusal carries its code; otherwise the device
                            // replies with "ERROR<code>[EOM]"; extract the numeric code
                            val mobileException = (e as? MobileException) ?: try {
                                // The same parsing as offline: "ERROR7[EOM]" yields code 7, and a
                                // remainder that will not parse yields null.
                                MobileException(e.message!!.replace("ERROR", "")
                                        .replace("[EOM]", "").toInt())
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }

                            // When mobileException is null the safe call makes the whole check
                            // false, so the code 500 message is shown instead.
                            if (mobileException?.toString(act) != null)
                                Toast.makeText(act, mobileException.toString(act),
                                        Toast.LENGTH_LONG).show()
                            else {
                                Toast.makeText(act, MobileException(500).toString(act),
                                        Toast.LENGTH_LONG).show()
                            }

                            // The raw exception is logged only when no code could be obtained.
                            if (mobileException != null) {
                                AppLogger.logMobileException(mobileException)
                            } else {
                                AppLogger.logError(R.string.unexpected_error_sending_device_config_request, throwable = e)
                            }

                        }
                    }
                })
    }
}
