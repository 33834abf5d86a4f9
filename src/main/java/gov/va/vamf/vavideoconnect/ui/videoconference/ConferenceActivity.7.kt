package gov.va.vamf.vavideoconnect.ui.videoconference

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.utils.reset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

// This file is an excerpt of the class ConferenceActivity. It holds the code that changes the
// user's role, sets up the host controls, and swaps and displays the presentation and remote views.
// Members used here but declared in other parts of the class:
//   val binding: ActivityConferenceBinding
//   val vm: ConferenceActivityViewModel
//   val participantsAdapter: ParticipantsAdapter
//   private val versionAwarenessViewModel: VersionAwarenessViewModel
//   private fun updateChangeLayoutButton(config: Configuration)
//   private fun returnToMainActivity()
//   private fun updateSilentSignalButton(config: Configuration)
//   private fun updateMoreControlButtonDescription()
//   private fun updateStopShareButton()
//   private fun swapPresentationAndRemoteViews()
//   private fun setVACaresListener()
//   private fun deactivateHostSignalLogo()
@AndroidEntryPoint
class ConferenceActivity : AppCompatActivity(), CallServiceCallBacks, CoroutineScope by MainScope() {
    private var callService: CallService? = null

    private val fm: FragmentManager = supportFragmentManager

    private fun changeRole(
        uuid: String,
        isHost: Boolean,
    ) {
        val sessionInfo =
            ConferenceSessionInfo(
                token = PexipApi.Conference.sessionToken,
                conferenceAlias = vm.conference,
                conferenceReferer = "https://${PexipApi.Conference.referer}",
                pin = vm.pin,
                conferenceId = uuid,
            )

        // This must be set before setStopShareBtnClickListener, which reads isHost.
        vm.isHost = isHost
        if (isHost) {
            vm.saveHost(sessionInfo) { vm.startHeartbeat() }
        } else {
            vm.saveVeteran(sessionInfo) { vm.startHeartbeat() }
        }

        updateChangeLayoutButton(resources.configuration)
        updateMoreControlButtonDescription()
        updateSilentSignalButton(resources.configuration)
        // Silent signals from the previous role are cleared for the host and for every
        // participant.
        vm.silentSignalHost.reset()
        vm.participantManager.forEach { participant ->
            vm.participantManager.updateSilentSignal(participant.uuid, false)
        }
        deactivateHostSignalLogo()
        setVACaresListener()
        if (vm.versionAwarenessEnabled) versionAwarenessViewModel.roleChangedToHost.postValue(isHost)
        updateStopShareButton()
        setStopShareBtnClickListener()
        // Participant rows are re-bound so they reflect the new role and the cleared signals.
        participantsAdapter.notifyDataSetChanged()
    }

    private fun setHostFunctions() {
        if (vm.isHost) {
            binding.changeLayoutBtn?.visibility = View.VISIBLE

            binding.changeLayoutBtn?.setOnClickListener {
                LayoutControlsDialog().show(fm, "LayoutControlsDialog")
            }
        }
    }

    private lateinit var hdPresentationView: SurfaceViewRenderer

    private lateinit var remoteView: SurfaceViewRenderer
    lateinit var presentationView: ImageView

    /**
     * Unlike enableHdPresentation, this does not stop SD first, so presentationViewLayout should
     * not already hold the SD view.
     */
    private fun setHdControls() {
        vm.presentationHd = true
        startPresentingHD()
        setStopShareBtnClickListener()
    }

    private fun setStopShareBtnClickListener() {
        if (vm.isHost) {
            binding.stopShareBtn.setOnClickListener {
                // The button is disabled at once so repeated taps do not send repeated stop
                // requests.
                binding.stopShareBtn.isEnabled = false
                vm.myUUID?.let { myUUID ->
                    lifecycleScope.launch { vm.stopPresenting(myUUID) }
                }
            }
        }
    }

    private fun enableHdPresentation() {
        vm.presentationHd = true
        // The SD view and any swap of it are removed before the HD view is attached to the same
        // layout.
        stopPresentingSD()
        startPresentingHD()
    }

    private fun disableHdPresentation() {
        vm.presentationHd = false
        stopPresentingHD()
        startPresentingSD()
    }

    private fun stopPresentingSD() {
        // The flag is inverted around the call so the views are put back in place. It stays true
        // afterwards, so startPresentingSD can apply the swap again.
        if (vm.presentationViewSwapped) {
            vm.presentationViewSwapped = !vm.presentationViewSwapped
            swapPresentationAndRemoteViews()
            vm.presentationViewSwapped = !vm.presentationViewSwapped
        }

        binding.presentationViewLayout.removeAllViews()
        binding.presentationViewLayout.setOnClickListener(null)
    }

    private fun stopPresentingHD() {
        // This call sees the flag as true and restores both sinks. The flag itself is left set, so
        // a later start swaps again.
        if (vm.presentationViewSwapped) {
            swapHdTracks()
        }

        binding.presentationViewLayout.removeAllViews()
        binding.presentationViewLayout.setOnClickListener(null)

        // Without this the presentation track keeps rendering frames into the detached HD view.
        callService?.getTrack(CallService.REMOTE_PRESENTATION_TRACK)?.removeSink(hdPresentationView)
    }

    private fun startPresentingSD() {
        binding.presentationViewLayout.addView(presentationView)
        // Swap presentation and remote video views on tap
        binding.presentationViewLayout.setOnClickListener {
            vm.presentationViewSwapped = !vm.presentationViewSwapped
            swapPresentationAndRemoteViews()
            binding.presentationViewLayout.announceForAccessibility(
                getString(R.string.presentation_views_swapped)
            )
        }

        (presentationView.layoutParams as LinearLayout.LayoutParams).let {
            it.width = LinearLayout.LayoutParams.MATCH_PARENT
            it.height = LinearLayout.LayoutParams.MATCH_PARENT
            presentationView.layoutParams = it
        }

        presentationView.scaleType = ImageView.ScaleType.FIT_CENTER

        if (vm.presentationViewSwapped) {
            swapPresentationAndRemoteViews()
        }
    }

    private fun startPresentingHD() {
        callService?.getTrack(CallService.REMOTE_PRESENTATION_TRACK)?.addSink(hdPresentationView)

        (hdPresentationView.parent as? ViewGroup)?.removeView(hdPresentationView)
        binding.presentationViewLayout.addView(hdPresentationView)
        binding.presentationViewLayout.setOnClickListener {
            swapHdTracks()
            vm.presentationViewSwapped = !vm.presentationViewSwapped
            binding.presentationViewLayout.announceForAccessibility(
                getString(R.string.presentation_views_swapped)
            )
        }

        (hdPresentationView.layoutParams as LinearLayout.LayoutParams).let {
            it.width = LinearLayout.LayoutParams.MATCH_PARENT
            it.height = LinearLayout.LayoutParams.MATCH_PARENT
            hdPresentationView.layoutParams = it
        }

        // The flag is briefly cleared so swapHdTracks runs in the swapping direction, then set
        // back so it still reads as swapped.
        if (vm.presentationViewSwapped) {
            vm.presentationViewSwapped = !vm.presentationViewSwapped
            swapHdTracks()
            vm.presentationViewSwapped = !vm.presentationViewSwapped
        }
    }

    /**
     * The direction depends on presentationViewSwapped as it stands before the call. When it is
     * false, the remote track moves to the HD view and the presentation to remoteView. When it is
     * true, the sinks go back. Callers must therefore flip the flag after calling, as the tap
     * handler does.
     */
    private fun swapHdTracks() {
        val presentation = callService?.getTrack(CallService.REMOTE_PRESENTATION_TRACK)
        val remote = callService?.getTrack(CallService.REMOTE_VIDEO_TRACK)

        if (vm.presentationViewSwapped) {
            remote?.removeSink(hdPresentationView)
            presentation?.removeSink(remoteView)
            remote?.addSink(remoteView)
            presentation?.addSink(hdPresentationView)
        } else {
            remote?.removeSink(remoteView)
            presentation?.removeSink(hdPresentationView)
            remote?.addSink(hdPresentationView)
            presentation?.addSink(remoteView)
        }
    }

    internal fun openDisconnectedDialog() {
        val dialog =
            GenericDialog().apply {
                callbacks =
                    object : GenericDialog.Callbacks {
                        override fun positiveBehavior() {
                            returnToMainActivity()
                        }
                    }
                hostDisconnectedDialog = true
            }
        // commitAllowingStateLoss lets the dialog be added even after state has been saved. The
        // dialog may then be lost if the activity is recreated.
        fm.beginTransaction().add(dialog, "DisconnectedDialog").commitAllowingStateLoss()
    }

    companion object
}
