/*
 * Shows a warning icon to hosts when some participant's app lacks features, and opens a dialog
 * listing those participants. It watches three LiveData streams on a view model scoped to the
 * activity: version results, live removals and role changes. The first results seen by a host with
 * participants can open the dialog on their own. Later results only switch the icon on or off.
 */
package gov.va.vamf.vavideoconnect.ui.versionawareness

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import gov.va.vamf.vavideoconnect.databinding.FragmentVersionAwarenessBinding
import gov.va.vamf.vavideoconnect.services.config.AppName
import gov.va.vamf.vavideoconnect.utils.autoCleared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class VersionAwarenessFragment : Fragment(), CoroutineScope by MainScope() {

    /**
     * Scoped to the activity, so isFirstCheck, isHost and results outlive this fragment's view and
     * are shared with the dialog.
     */
    private val viewModel: VersionAwarenessViewModel by activityViewModels()
    private var binding by autoCleared<FragmentVersionAwarenessBinding>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentVersionAwarenessBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onVersionCheckResults()
        onLiveRemove()
        onRoleChange()

        binding.triangleIcon.setOnClickListener {
            showVersionAwarenessModal()
        }
    }

    private fun showVersionAwarenessModal() {
        val bundle = Bundle()
        modal = VersionAwarenessDialogFragment(viewModel)
        modal?.arguments = bundle
        modal?.show(parentFragmentManager, "VersionAwarenessDialogFragment")
        // Clearing isFirstCheck stops later results from opening the dialog again, whether it was
        // opened by tapping the icon or by the first check.
        viewModel.isFirstCheck = false
    }

    private fun updateState() {
        if(viewModel.participantManager.hasVersionAwareness() && viewModel.isHost) {
            binding.versionAwarenessFragment.visibility = View.VISIBLE
        } else {
            binding.versionAwarenessFragment.visibility = View.GONE
        }
    }

    private var modal: VersionAwarenessDialogFragment? = null
    private fun onVersionCheckResults() {
        viewModel.results.observe(viewLifecycleOwner, { results ->
            if(viewModel.isFirstCheck && viewModel.isHost && viewModel.participantManager.size > 0) {
                if(viewModel.participantManager.hasVersionAwareness()) {
                    // Participants missing features, ignoring those whose app is still pending
                    val outdatedVersionInfos = viewModel.participantManager.allVersions.filter {
                        it.missingFeatures.any() && it.appName != AppName.PENDING
                    }
                    if(outdatedVersionInfos.any()) {
                        showVersionAwarenessModal()
                        updateState()
                    }
                }
            } else {
                updateState()
            }
        })
    }

    private fun onLiveRemove() {
        viewModel.liveRemove.observe(viewLifecycleOwner, { userId ->
            modal?.let {
                it.removeUser(userId)
            } ?: run {
                // When the field is null, the dialog is looked up by the same tag passed to show,
                // so a removal can still reach it.
                val modal = parentFragmentManager.findFragmentByTag("VersionAwarenessDialogFragment")
                modal?.let {
                    val dialog = (it as VersionAwarenessDialogFragment)
                    dialog.removeUser(userId)
                }
            }
        })
    }

    private fun onRoleChange() {
        viewModel.roleChangedToHost.observe(viewLifecycleOwner, { becomingHost ->
            updateState()
            if(becomingHost) {
                // Becoming host rechecks the results already posted, or an empty list when there
                // are none.
                val currentResults = viewModel.results.value?.toMutableList() ?: emptyList()
                viewModel.checkAllVersions(currentResults)
            } else {
                // Losing host status clears the flag and posts an empty list, so the results
                // observer runs again and keeps the icon hidden.
                viewModel.hasOutOfDateUser = false
                viewModel.results.postValue(mutableListOf())
            }
        })
    }

    companion object {
        fun newInstance() = VersionAwarenessFragment()
        const val TAG = "VersionAwarenessFragment"
    }
}
