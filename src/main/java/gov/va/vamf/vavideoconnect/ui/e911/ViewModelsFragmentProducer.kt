/*
 * On every call, returns the fragment it was given, as a producer lambda.
 */
package gov.va.vamf.vavideoconnect.ui.e911

import androidx.fragment.app.Fragment

class ViewModelsFragmentProducer(
    private val thisViewModels: Fragment
) : () -> Fragment {
    override fun invoke(): Fragment = thisViewModels
}
