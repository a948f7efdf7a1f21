/*
 * Wraps a fragment as a function that returns that same fragment on every call.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment

internal class FragmentOwner(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
