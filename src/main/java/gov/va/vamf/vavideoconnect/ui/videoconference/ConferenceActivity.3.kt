package gov.va.vamf.vavideoconnect.ui.videoconference

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import dagger.hilt.android.AndroidEntryPoint
import gov.va.mobile.vamf.pulse.client.LogLevel
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Appointment
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.databinding.ActivityConferenceBinding
import gov.va.vamf.vavideoconnect.services.videoconference.CallNotificationService
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.ConferenceCallback
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.Role
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothManager
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.ResetBluetoothDialog
import gov.va.vamf.vavideoconnect.utils.CameraUtil
import gov.va.vamf.vavideoconnect.utils.ViewScale
import gov.va.vamf.vavideoconnect.utils.disableEmoji
import gov.va.vamf.vavideoconnect.utils.reset
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import org.webrtc.SurfaceViewRenderer

// This part of the class covers the conference call lifecycle: wiring up the video renderers,
// connecting and disconnecting, error handling, and rebuilding the layout for a new orientation.
// Members declared in other parts that this part relies on:
//   val audioSwitch: AudioSwitch
//   val vm: ConferenceActivityViewModel
//   val versionAwarenessViewModel: VersionAwarenessViewModel
//   fun onConnectionInterrupted()
//   fun closeReconnectingNotification()
//   fun showToast(message: String)
//   fun returnToMainActivity()
//   fun restoreLocalView(visibility: Int)
//   fun addFragments()
//   fun callControlToolbarListeners()
//   fun updateMicBtn()
//   fun updateVideoBtn()
//   fun updateCameraBtn()
//   fun setFlashlightBtnClickListener()
//   fun updateConferenceLockedIcon()
//   fun updateHideShowPeripheralStackBtn()
//   fun updateHideShowSelfViewBtn()
//   fun updateRaiseHandBtn()
//   fun updateStethoscopeBtn()
//   fun setPexipEventListeners()
//   fun setParticipantManagerListeners()
//   fun setHostFunctions()
//   fun setHdControls()
//   fun enableHdPresentation()
//   fun disableHdPresentation()
//   fun setupParticipantAndChatViews()
//   fun sidePanelSetup()
//   fun updateSilentSignalButton(config: Configuration)
//   fun updateMoreControlButtonDescription()
//   fun updateSidePanel()
//   fun updateStopShareButton()
//   fun resetRaisedHandAndMissedChats()
//   fun observeRaisedHandAndMissingChats()
//   fun setupPresentationView()
//   fun resetPresentationAndRemoteViews()
//   fun listenForPhonecalls(listen: Boolean)
//   fun setVACaresListener()
@AndroidEntryPoint
class ConferenceActivity : BaseActivity(), CallServiceCallBacks, CoroutineScope {

    var callService: CallService? = null
    lateinit var binding: ActivityConferenceBinding
    private var bluetoothDelegate: ConferenceBluetoothDelegate? = null
    private var isCallEnded = false
    private lateinit var localView: SurfaceViewRenderer
    private lateinit var remoteView: SurfaceViewRenderer
    private lateinit var hdPresentationView: SurfaceViewRenderer
    private val fm: FragmentManager = supportFragmentManager
    private val blueToothPermissions: Array<String>
    private var bluetoothMediaOverriden = false
    private val disconnectLock = Object()
    private var bluetoothMediaConnectionCount: MutableMap<String, Int> = mutableMapOf()

    @Inject
    lateinit var bluetoothManager: BluetoothManager

    /**
     * Adds the remote and local renderers to their layouts and, while presenting,
     * restores the presentation view and its HD state.
     */
    private fun createRenderers() {
        // initialize UI views
        binding.remoteViewLayout.addView(remoteView)
        // addView throws if a renderer still has a parent, so these views must be detached from
        // the previous layout before this runs.
        binding.localViewLayout.addView(localView)


        if (vm.isPresenting) {
            setupPresentationView()

            setHdControls()

            if (vm.isPresentationHd) {
                enableHdPresentation()
            } else {
                disableHdPresentation()
            }
        }
    }

    /**
     * Removes the renderer views from their layouts.
     */
    private fun removeRenderers() {
        // binding is lateinit, so this may be called before any layout has been inflated.
        if (::binding.isInitialized) {
            binding.localViewLayout.removeAllViews()
            resetPresentationAndRemoteViews()
        }
    }

    /**
     * Create the VideoConference object, configure it and connect to the conference, passing the
     * SurfaceViewRenderers to VideoConference object.
     */
    private fun connectToConference() {
        val intent = intent
        val saveToHistory = intent.getBooleanExtra(getString(R.string.vmr_history_save_key), false)
        val patientInfo = intent.getParcelableExtra<PatientInfo>(getString(R.string.vmr_history_patient_key))
        val isTransferring = patientInfo?.isTransfer ?: false
        val callWasMicMuted = patientInfo?.micMuted ?: false
        val callWasVideoMuted = patientInfo?.videoMuted ?: false
        // A missing extra does not give an empty string: calling toString on null yields the text
        // "null".
        vm.conference = intent.getStringExtra(getString(R.string.vmr_history_conference_key)).toString()
        vm.pin = intent.getStringExtra(getString(R.string.vmr_history_pin_key)).toString()
        vm.displayName = intent.getStringExtra(getString(R.string.vmr_history_name_key)).toString()

        val appointment = intent.getParcelableExtra<Appointment?>(getString(R.string.appointment))
        // Kept only when the appointment is for this same conference and pin. Otherwise the id is
        // null.
        vm.appointmentId = appointment?.takeIf {
            it.sameConference(vm.conference, vm.pin)
        }?.appointmentId

        callService?.start(
            localView,
            remoteView,
            hdPresentationView,
            vm.conference,
            vm.pin,
            vm.displayName,
            saveToHistory,
            isTransferring,
            object : ConferenceCallback {
                @SuppressLint("MissingPermission")
                override fun onCallSuccess(
                    role: Role,
                    conferenceSessionInfo: ConferenceSessionInfo?
                ) {
                    // Both HOST and CHAIR count as host for every later host-only step.
                    vm.isHost = role == Role.HOST || role == Role.CHAIR
                    vm.myUUID = conferenceSessionInfo?.participantSessionId
                    updateMoreControlButtonDescription()
                    setupParticipantAndChatViews()
                    callControlToolbarListeners()
                    setVACaresListener()
                    setPexipEventListeners()
                    setParticipantManagerListeners()
                    setHostFunctions()
                    listenForPhonecalls(true)
                    // activate the audio manager
                    audioSwitch.activate()

                    // With no session info nothing is saved and the heartbeat never starts.
                    // Otherwise the heartbeat starts only after the save completes, and saved
                    // patient info takes precedence over the host or veteran record.
                    conferenceSessionInfo?.apply {
                        appointmentId = vm.appointmentId
                        patientInfo?.apply {
                            vm.savePatientInfo(conferenceSessionInfo, patientInfo) {
                                vm.startHeartbeat()
                            }
                        } ?: run {
                            if (vm.isHost) {
                                vm.saveHost(conferenceSessionInfo) {
                                    vm.startHeartbeat()
                                }
                            } else {
                                vm.saveVeteran(conferenceSessionInfo) {
                                    vm.startHeartbeat()
                                }
                            }
                        }
                    }

                    vm.vsisUrl = "https://${PexipApi.Conference.referer}"

                    showToast(getString(R.string.conference_connected))
                    versionAwarenessViewModel.conference = vm.conference
                    versionAwarenessViewModel.pin = vm.pin
                    versionAwarenessViewModel.host = vm.isHost

                    if (vm.isHost) {
                        reset(vm.silentSignalHost)
                    }

                    // Transfers are not logged as new connections. The matching Disconnected event
                    // below is skipped for transfers as well.
                    if (!isTransferring) {
                        vm.pulse.onEvent("Connected").log(
                            LogLevel.INFO,
                            "Connected to conference: ${vm.conference}"
                        )
                    }

                    // Without the Bluetooth permissions, scanning is skipped with no prompt.
                    if (hasPermissions(this@ConferenceActivity, blueToothPermissions)) {
                        bluetoothManager.startScanning(this@ConferenceActivity) {
                            ResetBluetoothDialog.openDialog(this@ConferenceActivity)
                        }
                    }

                    val startIntent = Intent(this@ConferenceActivity, CallNotificationService::class.java)
                    startForegroundService(startIntent)

                    // The mute states carried in patientInfo are applied only after the connection
                    // succeeds, and the buttons are refreshed to match.
                    if (callWasMicMuted) {
                        vm.micMuted = true
                        callService?.muteAudioOrVideo("audio", true)
                        updateMicBtn()
                    }

                    if (callWasVideoMuted) {
                        vm.videoMuted = true
                        callService?.muteAudioOrVideo("video", true)
                        updateVideoBtn()
                    }
                    if (vm.isHost) {
                        initAutoLockDialog(this@ConferenceActivity)
                    }
                }

                override fun onCallError(errorMessage: String) {
                    // Marks the call ended before showing the dialog, so a later
                    // disconnectFromConference returns early instead of ending a call that never
                    // connected.
                    isCallEnded = true
                    connectErrorDialog(errorMessage)
                    vm.pulse.log(
                        LogLevel.ERROR,
                        "Error when connecting to conference: ${vm.conference}"
                    )
                }

                override fun onCallTokenExpiration() {
                    onConnectionInterrupted()
                }
            })

    }

    /**
     * Displays a dialog with the error message and a button to close the dialog and return to the main activity
     *
     * @param errorMessage the error message string to display in the dialog
     */
    private fun connectErrorDialog(errorMessage: String) {
        // A destroyed FragmentManager cannot commit a transaction, so the error is shown as a
        // toast instead.
        if (fm.isDestroyed) {
            showToast (errorMessage)
        }
        else
        {
            val dialogTitle = getString(R.string.conference_connect_error_dialog_title)
            val dialogText = errorMessage
            val positiveButtonMessage = getString(R.string.conference_connect_error_dialog_ok)
            val dialog = GenericDialog()
            dialog.setCallbacks(object : GenericDialog.Callbacks {
                override fun positiveBehavior() {
                    returnToMainActivity()
                }
            })
            dialog.setTitle(dialogTitle)
            dialog.setContent(dialogText)
            dialog.setPositiveButton(positiveButtonMessage)

            val ft = fm.beginTransaction()
            ft.add(dialog, "ConferenceErrorDialog")
            // Allows the dialog to be added after the state is saved. If the activity is then
            // recreated, the dialog may be lost.
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Disconnect from the conference
     */
    internal fun disconnectFromConference() {
        // The check and the set happen under one lock, so when two paths end the call at once only
        // the first runs the teardown below. Because onCallError also sets isCallEnded, a failed
        // connect skips this teardown too.
        synchronized(disconnectLock) {
            if (isCallEnded) {
                return
            }
            isCallEnded = true
        }

        callService?.end()
        vm.stopHeartbeat()
        listenForPhonecalls(false)
        audioSwitch.stop()
        bluetoothManager.ekoInstance.deleteLiveStream()
        bluetoothManager.ekoInstance.disconnectedIfNeeded()
        // Cleared so per-device counts do not carry over into another call.
        bluetoothMediaConnectionCount.clear()
        vm.liveStreamStarted = false
        bluetoothMediaOverriden = false
        closeReconnectingNotification()

        showToast(getString(R.string.conference_disconnected))
        if (vm.isLiveCaptionsEnabled) {
            vm.pulse.onEvent("android_disablecaption").log(
                LogLevel.INFO, "Live captions are disabled for conference: ${vm.conference}"
            )
        }
        if (!vm.isTransferring) {
            vm.pulse.onEvent("Disconnected").log(
                LogLevel.INFO, "Disconnected from conference: ${vm.conference}"
            )
        }
        vm.participantManager.clearAll()
    }

    private fun loadLayoutBasedOnOrientation(config: Configuration) {
        // Each orientation change inflates a fresh binding, so every listener and state set below
        // must be reapplied to the new views.
        binding = ActivityConferenceBinding.inflate(layoutInflater)
        // Captured before setContentView swaps in the new layout, because the self view is forced
        // INVISIBLE while the layout is rebuilt and this value is restored afterwards.
        val currentVisibility = localView.visibility
        setContentView(binding.root)
        // Stays true for the whole rebuild and is cleared just before restoreLocalView runs.
        vm.orientationUpdating = true
        vm.inLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

        binding.lifecycleOwner = this
        binding.viewModel = vm

        if (vm.inLandscape) {
            vm.viewScale.postValue(ViewScale.viewScaleInLandscape)
        } else {
            vm.viewScale.postValue(ViewScale.viewScaleInPortrait)
        }

        // Falls back to 0 when the params are missing or are not margin params.
        vm.stopShareBtnTopMargin = binding.stopShareBtn.layoutParams?.let {
            (it as? ViewGroup.MarginLayoutParams)?.topMargin
        } ?: 0
        vm.stopShareBtnRightMargin = binding.stopShareBtn.layoutParams?.let {
            (it as? ViewGroup.MarginLayoutParams)?.rightMargin
        } ?: 0
        vm.stopShareBtnPadding = binding.stopShareBtn.paddingLeft

        createRenderers()
        // send updates to video layout
        setupParticipantAndChatViews()
        updateMicBtn()
        updateVideoBtn()
        updateCameraBtn()
        updateHideShowSelfViewBtn()
        // Kept hidden while the buttons and panels update, then set back to the saved visibility
        // by restoreLocalView.
        localView.visibility = View.INVISIBLE
        updateStethoscopeBtn()
        updateConferenceLockedIcon()
        updateRaiseHandBtn()
        bluetoothDelegate?.updateLayout()
        updateHideShowPeripheralStackBtn()
        updateSilentSignalButton(config)
        updateStopShareButton()
        if (CameraUtil.hasFlashlight(applicationContext)) setFlashlightBtnClickListener()
        // Before a connection, these listeners are set by onCallSuccess instead. Setting them here
        // only re-binds them to the new views.
        if (CallService.isConnected()) {
            callControlToolbarListeners()
            setVACaresListener()
            setHostFunctions()
        }

        binding.callToolbar.wrapper.visibility = View.VISIBLE

        // The side panel, the raised-hand and missed-chat observers and the inactivity timer run
        // only in landscape. Portrait resets them and stops the timer.
        if (vm.inLandscape) {
            sidePanelSetup()
            updateSidePanel()
            observeRaisedHandAndMissingChats()
            vm.startInActivityTimer()
        } else {
            resetRaisedHandAndMissedChats()
            vm.stopInActivityTimer(true)
        }
        vm.orientationUpdating = false
        restoreLocalView(currentVisibility)
        addFragments()
        if (vm.inLandscape)
            updateLiveCaptionLayout()
        if (vm.isLiveCaptionsAvailable) {
            setupCCBtn()
            setupCCHistoryView()
        }
        if (vm.isLiveCaptionsEnabled) {
            updateCCHistoryView(true)
            if (vm.isCCHistoryVisible) {
                // Tab 1 is selected when the caption history was visible, and tab 0 otherwise.
                binding.ccHistoryView.ccHistoryTab.getTabAt(1)?.select()
            } else {
                binding.ccHistoryView.ccHistoryTab.getTabAt(0)?.select()
            }
        }

        if (vm.reconnecting) {
            binding.reconnNotificationLayout.reconnNotification.visibility = View.VISIBLE
        }

        // A non-null throttle means captions were showing before the rebuild, so their text is
        // copied into the new view.
        if (vm.closedCaptionsThrottle != null) {
            // keep showing the current captions in the new layout
            binding.liveCaptions.visibility = View.VISIBLE
            binding.liveCaptions.text = vm.currentCaptions
        }

        disableEmoji(binding.chatEditText, this, false)
    }
}
