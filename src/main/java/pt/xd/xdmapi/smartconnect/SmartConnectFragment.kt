package pt.xd.xdmapi.smartconnect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import pt.xd.xdmapi.R

/**
 * Pages of the Smart Connect dialog, in the mode given by the MODE argument.
 */
class SmartConnectFragment : Fragment() {

    private var viewPager: ViewPager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.smartconnect_fragment, container, false)
        val mode = requireArguments().getInt(SmartConnectDialog.PARAMETER_MODE, SmartConnectDialog.MODE_ONLINE)
        viewPager = view.findViewById(R.id.viewPager)
        viewPager!!.adapter = SmartConnectTabsAdapter(this, mode)
        return view
    }

    /**
     * Shows the next page, the credentials list after an online login.
     */
    fun goToNextPage() {
        viewPager?.let { it.currentItem = it.currentItem + 1 }
    }
}
