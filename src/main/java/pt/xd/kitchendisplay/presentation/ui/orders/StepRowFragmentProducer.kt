/*
 * Returns the same fragment instance on every call, as a zero-argument Fragment producer.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class StepRowFragmentProducer(
    private val fragment: Fragment,
) : Lambda<Fragment>(0), Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
