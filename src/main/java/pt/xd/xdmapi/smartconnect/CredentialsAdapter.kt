/*
 * Fills a list view from an in-memory list of MyXDCredentials, one row per entry, showing the
 * username, the terminal and the expiration date and time in the device's default format.
 */
package pt.xd.xdmapi.smartconnect

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.text.DateFormat
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.myxd.MyXDCredentials

class CredentialsAdapter(private val act: Activity, private val listItems: ArrayList<MyXDCredentials>) : BaseAdapter() {
    override fun getCount(): Int {
        return listItems.size
    }

    override fun getItem(i: Int): Any {
        return listItems[i]
    }

    override fun getItemId(i: Int): Long {
        // The row id is just the position, so ids are not stable if the list changes.
        return i.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView

        // A recycled row is reused as it is and only a null convertView causes a new inflate;
        // every field is rewritten below, so values from an older row never show.
        if (view == null) {
            view = act.layoutInflater.inflate(R.layout.smartconnect_credentials_listitems, parent, false)
        }

        val credentials = listItems[position]

        val title = view!!.findViewById<TextView>(R.id.title)
        title.text = credentials.username

        val terminalId = view.findViewById<TextView>(R.id.terminalId)
        // Concatenating with an empty string selects the CharSequence overload of setText,
        // whatever type terminal has.
        terminalId.setText("" + credentials.terminal)

        val expirationDate = view.findViewById<TextView>(R.id.expirationDate)
        expirationDate.text = DateFormat.getDateTimeInstance().format(credentials.expirationDate)

        return view
    }
}
