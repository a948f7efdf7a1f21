package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment

/**
 * Supplies the fragment itself as the owner.
 */
class FragmentProducer(
    val thisViewModels: Fragment
) : Function0<Fragment> {
    /**
     * Every call returns the same fragment instance; nothing is created.
     */
    override fun invoke(): Fragment = thisViewModels
}
