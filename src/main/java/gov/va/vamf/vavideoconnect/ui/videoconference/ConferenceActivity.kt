/*
 * Runs the in-call screen of a video conference. It first gets camera, microphone and phone-state
 * permissions, then binds CallService and ClearCallService. Only when CallService connects does it
 * create the WebRTC renderers, inflate the layout for the current orientation and start the call
 * through callService.start. A successful call wires up the toolbar, the Pexip server-sent event
 * callback, the participant manager callbacks, phone-call monitoring, audio routing and Bluetooth
 * scanning; events then update shared flags on vm such as isHost, isPresenting,
 * isPresentationViewSwapped, sidePanelOpen and reconnecting. Configuration changes go to
 * onConfigurationChanged, which detaches the renderers and rebuilds the layout from those flags,
 * while teardown goes through disconnectFromConference and returnToMainActivity.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.eventlisteners.external.ECLiveStreamListener
import com.dorsazo.ekoconnect.recording.ECRecording
import com.twilio.audioswitch.AudioSwitch
import dagger.hilt.android.AndroidEntryPoint
import gov.va.mobile.vamf.pulse.client.LogLevel
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Appointment
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.databinding.ActivityConferenceBinding
import gov.va.vamf.vavideoconnect.services.api.vsis.ParticipantChangeListener
import gov.va.vamf.vavideoconnect.services.config.VersionMappingService
import gov.va.vamf.vavideoconnect.services.videoconference.CCHistoryAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.CallNotificationService
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.ChatAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.ChatMessage
import gov.va.vamf.vavideoconnect.services.videoconference.ClearCallService
import gov.va.vamf.vavideoconnect.services.videoconference.ConferenceCallback
import gov.va.vamf.vavideoconnect.services.videoconference.ConnectionQuality
import gov.va.vamf.vavideoconnect.services.videoconference.ParticipantsAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.PexipEvent
import gov.va.vamf.vavideoconnect.services.videoconference.PexipEventCallback
import gov.va.vamf.vavideoconnect.services.videoconference.Role
import gov.va.vamf.vavideoconnect.services.videoconference.ZoomImageView
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantChangeCallbacks
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantCrudCallbacks
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothManager
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothStateReceiver
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.ResetBluetoothDialog
import gov.va.vamf.vavideoconnect.ui.directchat.DirectChatDialog
import gov.va.vamf.vavideoconnect.ui.directchat.DirectChatViewModel
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalDismissDialog
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalInfoDialog
import gov.va.vamf.vavideoconnect.ui.silentsignal.SilentSignalStatusAlert
import gov.va.vamf.vavideoconnect.ui.versionawareness.VersionAwarenessFragment
import gov.va.vamf.vavideoconnect.ui.versionawareness.VersionAwarenessViewModel
import gov.va.vamf.vavideoconnect.utils.CameraUtil
import gov.va.vamf.vavideoconnect.utils.ViewScale
import gov.va.vamf.vavideoconnect.utils.disableEmoji
import gov.va.vamf.vavideoconnect.utils.focus
import gov.va.vamf.vavideoconnect.utils.isTablet
import gov.va.vamf.vavideoconnect.utils.reset
import gov.va.vamf.vavideoconnect.utils.update
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import timber.log.Timber

/**
 * Conference screen. Handles the presentation and remote video layouts, the VA Cares host
 * alert and silent signals, phone call monitoring, accessibility state, and the dialogs
 * shown during a conference.
 */
@AndroidEntryPoint
class ConferenceActivity : Hilt_ConferenceActivity(), CallServiceCallBacks, CoroutineScope {

    /**
     * Captured once when the activity is built. Most dialog and fragment transactions in this
     * class go through it, and several code paths check its isDestroyed before they add a dialog.
     */
    private val fm: FragmentManager = supportFragmentManager

    /**
     * Holds the direct-chat state shared with DirectChatDialog: the activeUser peer, the queued
     * first messages and per-peer message lists. Its open LiveData makes the participant list
     * refresh the matching row.
     */
    private val directChatViewModal: DirectChatViewModel by viewModels()

    /**
     * After a successful call it receives conference, pin and isHost, and it is told about role
     * changes through roleChangedToHost. setup sets its callbacks only when version awareness is
     * enabled.
     */
    private val versionAwarenessViewModel: VersionAwarenessViewModel by viewModels()

    /**
     * Started in setup with a device listener that counts connections, activated in onCallSuccess
     * and stopped in disconnectFromConference.
     */
    @Inject
    lateinit var audioSwitch: AudioSwitch

    /**
     * Its delegate is the ConferenceBluetoothDelegate created in setup. Scanning starts after a
     * successful call, and scanning and the stethoscope connection are both stopped in onDestroy;
     * its ekoInstance drives the stethoscope live stream.
     */
    @Inject
    lateinit var bluetoothManager: BluetoothManager

    /**
     * Registered in onStart for Bluetooth adapter state changes, and unregistered together with
     * receiver in unregisterBluetoothReceiver.
     */
    @Inject
    lateinit var bluetoothStateReceiver: BluetoothStateReceiver

    /**
     * Told when guest participants are added, when they are deleted, and when the current user, as
     * a guest, changes role.
     */
    @Inject
    lateinit var participantChangeListener: ParticipantChangeListener

    /**
     * Re-inflated on every call to loadLayoutBasedOnOrientation, so a view taken from an earlier
     * binding no longer belongs to the screen after a rotation. removeRenderers checks
     * isInitialized because a configuration change can arrive before the first layout is inflated.
     */
    lateinit var binding: ActivityConferenceBinding

    /**
     * Built in bindCallService; the same instance must be passed to unbindService, which
     * unbindCallService does only while serviceBinded is true.
     */
    private lateinit var callServiceConnection: ServiceConnection
    private lateinit var clearCallServiceConnection: ServiceConnection
    /**
     * Both flags hold the result of bindService and are cleared on unbind, so a second trip
     * through returnToMainActivity does not unbind a connection twice.
     */
    private var clearCallServiceBinded = false
    private var serviceBinded = false
    /**
     * Recreated in setupParticipantAndChatViews for each new layout. The adapter wraps
     * vm.chatMessages, so the message history outlives the views.
     */
    private lateinit var chatAdapter: ChatAdapter
    private lateinit var chatView: RecyclerView
    private lateinit var participantsListView: RecyclerView
    /**
     * The renderers and image views below are created once in instantiateRenderers when
     * CallService connects, then moved between layouts. Any path that reaches them before that
     * connection would hit an uninitialized lateinit property.
     */
    lateinit var presentationView: ImageView
    lateinit var presentationZoomView: ZoomImageView
    private lateinit var hdPresentationView: SurfaceViewRenderer
    private lateinit var remoteView: SurfaceViewRenderer
    private lateinit var localView: SurfaceViewRenderer
    /**
     * Set once onStart registers both receivers and cleared after they are removed, so onStop and
     * returnToMainActivity cannot unregister the same receivers twice.
     */
    private var isReceiverRegistered = false
    /**
     * Becomes true only in setup. onDestroy disconnects only when it is true, so a screen closed
     * at the permission prompt does not tear down a call it never started.
     */
    private var hasPermission = false

    // The isAlertShown variable is used to check the connection alert has been shown or not
    private var isAlertShown: Boolean = false
    /**
     * Acts as the run-once guard for disconnectFromConference. It is also set when permissions are
     * missing or the call fails, checked by the ClearCallService observer and onDestroy, and
     * cleared in onResume.
     */
    private var isCallEnded = false
    /**
     * Recreated by startWaitingRoom whenever it is null or reports destroyed.
     */
    private var waitingRoomDialog: WaitingRoom? = null
    lateinit var ccHistoryView: RecyclerView
    lateinit var participantsAdapter: ParticipantsAdapter
    lateinit var ccHistoryAdapter: CCHistoryAdapter

    /**
     * Set when the service binds and reset to null if it disconnects. Callers use safe calls, so
     * camera, mute or chat actions before binding simply do nothing.
     */
    var callService: CallService? = null

    val vm: ConferenceActivityViewModel by viewModels()

    /**
     * While true, the audio device listener in setup skips connection counting;
     * disconnectFromConference resets it to false.
     */
    var bluetoothMediaOverriden = false

    /**
     * Also handed to bluetoothManager.delegate, and nulled in onDestroy; layout code calls
     * updateLayout on it after rebuilding views.
     */
    var bluetoothDelegate: ConferenceBluetoothDelegate? = null

    /**
     * Makes the check and set of isCallEnded a single step, so a phone call, ClearCallService and
     * a dialog racing into disconnectFromConference run the teardown only once.
     */
    private val disconnectLock = Any()

    /**
     * Maps a preferred audio device name to the number of times the audioSwitch listener has seen
     * it; cleared on disconnect.
     */
    var bluetoothMediaConnectionCount: MutableMap<String, Int> = HashMap()

    /**
     * With 15, a device's count climbs 0..14 on its first 15 reports; on the 16th report the count
     * is 15, so another device is selected and the count becomes 16.
     */
    val MAX_BLUETOOTH_MEDIA_CONNECTIONS = 15

    /**
     * The set requested with request code 1 in requestPermission; all of them must be granted
     * before setup runs.
     */
    override val permissions: Array<String> = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.CAMERA,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE
    )

    /**
     * Not requested here. It is only checked after a successful call, to decide whether Bluetooth
     * scanning may start.
     */
    private val blueToothPermissions = mutableListOf<String>().apply {
        add(Manifest.permission.BLUETOOTH_ADMIN)
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.BLUETOOTH_SCAN)
    }.toTypedArray()

    // phone call monitor
    private val phoneCallMonitor = PhoneCallMonitor()

    /**
     * Ends the conference when a phone call goes off hook (TelephonyManager.ACTION_PHONE_STATE_CHANGED).
     */
    inner class PhoneCallMonitor : BroadcastReceiver() {
        // Registered only between listenForPhonecalls(true) and listenForPhonecalls(false).
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.getStringExtra("state") == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                // Teardown runs before the dialog, so the dialog's button only has to navigate. A
                // repeat broadcast is harmless because disconnectFromConference returns early once
                // isCallEnded is set.
                disconnectFromConference()
                openDisconnectedDialog()
            }
        }
    }

    /**
     * No content view is set here. The layout is inflated only after CallService binds, in
     * onServiceConnected, so the screen stays empty until then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Either runs setup at once or shows the camera and microphone dialog first.
        requestPermission()

        ViewScale.initViewScale(this)
    }

    /**
     * Receives the answer to ActivityCompat.requestPermissions from requestPermission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var granted = true

        // A denied result is negative (PERMISSION_DENIED is -1), so one denial among the grants
        // blocks setup. An empty grantResults array leaves granted as true.
        for (result in grantResults) {
            if (result < 0) {
                granted = false
            }
        }

        if (granted) {
            setup()
        } else {
            // The final dialog records isRequestPermissionFinal, so requestPermission goes
            // straight to the final dialog on the next launch instead of prompting again.
            openMustEnableCameraMicrophoneDialog(true) {
                isCallEnded = true
                vm.configService.isRequestPermissionFinal = true
                returnToMainActivity()
            }
        }
    }

    /**
     * Both receivers are registered on every start and removed on every stop, so network, headset
     * and Bluetooth changes are only handled while the screen is visible.
     */
    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // On Android 14 and later, registering a runtime receiver requires an explicit exported
        // flag; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(bluetoothStateReceiver, intentFilter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(bluetoothStateReceiver, intentFilter)
        }
        // One receiver handles both connectivity changes and headset plugging; handleIntents tells
        // them apart by action.
        registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION).apply { addAction(Intent.ACTION_HEADSET_PLUG) })
        isReceiverRegistered = true
    }

    override fun onStop() {
        super.onStop()
        unregisterBluetoothReceiver()
    }

    /**
     * Shared by onStop and returnToMainActivity; the flag keeps the two paths from unregistering
     * twice.
     */
    private fun unregisterBluetoothReceiver() {
        if (isReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver)
            unregisterReceiver(receiver)
            isReceiverRegistered = false
        }
    }

    /**
     * When permissions are missing, the first visit shows an explanatory dialog that then opens
     * the system prompt. Once isRequestPermissionFinal is set, only the final dialog is shown, and
     * it returns to the main screen.
     */
    private fun requestPermission() {
        if (hasPermissions(this)) {
            setup()
        } else {
            // Marks the call as ended before any call exists; onResume sets the flag back to false
            // when the activity resumes.
            isCallEnded = true
            if (!vm.configService.isRequestPermissionFinal) {
                openMustEnableCameraMicrophoneDialog(false) {
                    ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        1
                    )
                }
            } else {
                openMustEnableCameraMicrophoneDialog(true) {
                    vm.configService.isRequestPermissionFinal = true
                    returnToMainActivity()
                }
            }
        }
    }

    /**
     * Runs only after every permission is granted. The order here is: load settings, keep the
     * screen on, start audio, bind both services, attach the Bluetooth delegate, log in to pulse,
     * then start the waiting room and accessibility monitoring.
     */
    private fun setup() {
        hasPermission = true

        // The callback runs after the settings load. If CallService.isConnected is already true,
        // listeners and views are wired here; otherwise onCallSuccess wires them later.
        vm.loadConsulVars(getHost()) {
            if (CallService.isConnected) {
                setVACaresListener()
                setupParticipantAndChatViews()
            }
            if (vm.versionAwarenessEnabled) {
                versionAwarenessViewModel.setCallbacks()
            }
        }

        // Keeps the display on for as long as the window lives.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The listener receives the available devices and the preferred device on each audio
        // device change.
        audioSwitch.start { audioDevices, preferredDevice ->
            // Once a device has connected too often, switch to another available device
            if (!bluetoothMediaOverriden && preferredDevice != null) {
                preferredDevice.name?.let { currentDeviceName ->
                    var bluetoothConnectionCount = bluetoothMediaConnectionCount[currentDeviceName] ?: 0
                    // A device reported 15 or more times is replaced by the first device with a
                    // different name. If no such device exists, nothing is selected.
                    if (bluetoothConnectionCount >= MAX_BLUETOOTH_MEDIA_CONNECTIONS) {
                        val alternateDevice =
                            audioDevices.firstOrNull { it.name != currentDeviceName }
                        if (alternateDevice != null) {
                            audioSwitch.selectDevice(alternateDevice)
                        }
                    }
                    // The count goes up after the check, including on the report that switched
                    // away, so a device's count keeps rising with each report.
                    bluetoothMediaConnectionCount[currentDeviceName] = ++bluetoothConnectionCount
                }
            }
        }
        // Both bindings are asynchronous; the call itself starts later, in onServiceConnected.
        bindCallService()
        bindClearCallService()

        // Must be assigned before scanning starts in onCallSuccess, because the manager reports
        // through this delegate.
        bluetoothDelegate = ConferenceBluetoothDelegate(this)
        bluetoothManager.delegate = bluetoothDelegate

        vm.pulse.onLogin("Created a conference activity")

        // Requires vm.messages to be observable at this point; the waiting-room polling starts
        // inside.
        startWaitingRoom()
        monitorAccessibility()
    }

    /**
     * A new WaitingRoom dialog is shown when none exists or the previous one reports destroyed, so
     * a dismissed dialog comes back with the next non-empty batch of messages.
     */
    private fun startWaitingRoom() {
        vm.messages.observe(this) { messages ->
            if (messages.isNotEmpty()) {
                // A missing dialog counts as destroyed.
                val destroyed = waitingRoomDialog?.destroyed ?: true
                if (waitingRoomDialog == null || destroyed) {
                    waitingRoomDialog = WaitingRoom().apply { show(fm, "WaitingRoomDialog") }
                }
                waitingRoomDialog?.append(messages)
            }
        }
        // Polling starts after the observer is attached, so no early batch is lost. It stops when
        // the conference reports started, or when a guest confirms disconnect.
        vm.startPolling()
    }

    /**
     * BIND_AUTO_CREATE creates CallService if it is not already running.
     */
    private fun bindCallService() {
        callServiceConnection = object : ServiceConnection {
            // The order matters. Callbacks are attached first, the renderers must exist before the
            // layout adds them, and the layout must exist before the conference starts and before
            // the chat and captions views are looked up.
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                val binder = service as CallService.CallBinder
                callService = binder.getService()
                callService?.setCallbacks(this@ConferenceActivity)
                instantiateRenderers()
                loadLayoutBasedOnOrientation(resources.configuration)
                observeInActiveLiveData()
                connectToConference()
                setupParticipantAndChatViews()
                setupLiveCaptionsView()
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
                // After an unexpected service loss, every safe call on callService becomes a
                // no-op.
                callService = null
            }
        }
        val i = Intent(this, CallService::class.java)
        serviceBinded = bindService(i, callServiceConnection, BIND_AUTO_CREATE)
    }

    /**
     * Binds a service whose onClear LiveData asks this screen to end the call from outside.
     */
    private fun bindClearCallService() {
        clearCallServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
                Timber.tag("ConferenceActivity").d("ClearCallService connected.")
                val binder = iBinder as ClearCallService.LocalBinder
                val onClear = binder.getService().onClear
                // observeForever is not tied to this activity's lifecycle, so the isCallEnded
                // check is what stops a later clear request from tearing down twice. Any positive
                // value ends the call and leaves the screen.
                onClear.observeForever { clearCall ->
                    if (!isCallEnded && clearCall > 0) {
                        disconnectFromConference()
                        returnToMainActivity()
                    }
                }
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
                Timber.tag("ConferenceActivity").d("ClearCallService disconnected.")
            }
        }
        val i = Intent(this, ClearCallService::class.java)
        clearCallServiceBinded = bindService(i, clearCallServiceConnection, BIND_AUTO_CREATE)
    }

    /**
     * Called by CallService when the media connection drops. The flag is read again by
     * updateChangeLayoutButton and by loadLayoutBasedOnOrientation, so the banner survives a
     * rotation.
     */
    override fun reconnecting() {
        vm.reconnecting = true
        // The UI work is dispatched to the main thread.
        MainScope().launch(Dispatchers.Main) {
            binding.changeLayoutBtn?.visibility = View.INVISIBLE

            val reconnNotificationLayout = binding.reconnNotificationLayout
            reconnNotificationLayout.reconnNotification.visibility = View.VISIBLE
            reconnNotificationLayout.reconnNotification
                .announceForAccessibility(getString(R.string.reconnecting_announcement))
            // Lets the user hide the banner by hand; doing so also clears the reconnecting flag,
            // which brings the layout button back.
            reconnNotificationLayout.closeBtn.setOnClickListener {
                vm.reconnecting = false
                reconnNotificationLayout.reconnNotification.visibility = View.INVISIBLE
                binding.changeLayoutBtn?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Counts consecutive failed ICE restarts; a success resets it to 0.
     */
    private var numCallFailedReconnect = 0
    override fun reconnectCallSuccess() {
        numCallFailedReconnect = 0
        binding.reconnNotificationLayout.reconnNotification
            .announceForAccessibility(getString(R.string.reconnecting_done_announcement))
        closeReconnectingNotification()
        // Re-subscribes to Pexip events after the media path is restored.
        setPexipEventListeners()
    }

    override fun reconnectCallFailed() {
        // With MAX_CALL_FAILED_RECONNECT set to 5, failures 1 to 4 each schedule another ICE
        // restart 5 s later. The fifth failure ends the call through onConnectionInterrupted.
        numCallFailedReconnect++
        if (numCallFailedReconnect >= MAX_CALL_FAILED_RECONNECT) {
            onConnectionInterrupted()
        } else {
            launch {
                // Uses the class scope, so a pending restart is cancelled when onDestroy cancels
                // job.
                delay(5000) // Delay 5 seconds in between ice restart requests
                callService?.iceRestart()
            }
        }
    }

    /*
        * This function displays a dialog when reconnecting fails.
        * - Positive button returns the user to the Main activity.
     */
    private fun onConnectionInterrupted() {
        // Disconnects before showing anything, so the dialog only navigates away.
        closeReconnectingNotification()
        disconnectFromConference()

        // If we are in a state to create a fragment, do so and show it
        if (!fm.isDestroyed) {
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state.
            val failDialog = GenericDialog()

            failDialog.callbacks = object : GenericDialog.Callbacks {
                override fun positiveBehavior() {
                    returnToMainActivity()
                }
            }

            failDialog.title = getString(R.string.ice_restart_failed_title)
            failDialog.content = getString(R.string.ice_restart_failed_content)
            failDialog.positiveButton = getString(R.string.disconnected_dialog_btn_close)

            val ft = fm.beginTransaction()
            ft.add(failDialog, "DisconnectedDialog")
            ft.commitAllowingStateLoss()
            return
        }
        // When fragments can no longer be added, a toast replaces the dialog and the screen closes
        // immediately.
        Toast.makeText(this, R.string.ice_restart_failed_content, Toast.LENGTH_LONG).show()
        returnToMainActivity()
    }

    override fun connectionQualityChange(quality: ConnectionQuality) {
        // BAD and TERRIBLE count as poor. Going from GOOD to BAD shows and announces the alert
        // once. Going from BAD to TERRIBLE changes nothing. Going from TERRIBLE to GOOD hides the
        // alert and announces the resolved text.
        val showAlert = quality == ConnectionQuality.BAD || quality == ConnectionQuality.TERRIBLE
        // Only update the alert when its state changes
        if (showAlert != isAlertShown) {
            // Starts with the resolved text and visible state, then overrides one of them
            // depending on showAlert.
            var stringResId = R.string.connection_alert_sr_resolved
            var visibility = View.VISIBLE
            if (showAlert) {
                stringResId = R.string.connection_alert_sr_active
            } else {
                visibility = View.INVISIBLE
            }
            binding.networkConnectionAlert.announceForAccessibility(getString(stringResId))
            binding.networkConnectionAlert.visibility = visibility
            isAlertShown = showAlert
        }
    }

    // Close reconnecting notification UI
    private fun closeReconnectingNotification() {
        // The flag clears immediately, but the banner stays on screen for another 3 s before it is
        // hidden and the layout button returns.
        vm.reconnecting = false
        // Using MainScope() to launch on Main thread
        MainScope().launch(Dispatchers.Main) {
            // MainScope is separate from job, so this delayed hide still runs after onDestroy
            // cancels the class scope.
            delay(3000) // Delay 3 seconds
            binding.changeLayoutBtn?.visibility = View.VISIBLE
            binding.reconnNotificationLayout.reconnNotification.visibility = View.INVISIBLE
        }
    }

    internal fun unbindCallService() {
        // Detaching callbacks first stops the service from calling into an activity that is
        // finishing.
        callService?.setCallbacks(null)
        if (serviceBinded) {
            unbindService(callServiceConnection)
            serviceBinded = false
        }
    }

    private fun unbindClearCallService() {
        if (clearCallServiceBinded) {

            unbindService(clearCallServiceConnection)
            clearCallServiceBinded = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-arms disconnectFromConference each time the screen comes back.
        isCallEnded = false

        // Reconnect the camera if it was disconnected while the app was in the background
        if (callService?.cameraDisconnected == true) {
            // Reconnects with the camera side currently recorded in useFrontCamera.
            callService?.connectCamera(vm.useFrontCamera)
        }
    }

    /**
     * Teardown order: stop the notification service, stop the Bluetooth and stethoscope
     * connections, close each GATT peripheral, end the call if it is still live, log out of pulse,
     * release version mapping and the accessibility listener, and finally cancel the coroutine
     * job.
     */
    override fun onDestroy() {
        stopService(
            Intent(
                this,
                CallNotificationService::class.java
            )
        )
        bluetoothManager.stopScanning()
        bluetoothManager.disconnectFromEko()
        bluetoothDelegate = null
        // Each GATT connection is disconnected and then closed; peripherals without a GATT are
        // skipped.
        for (peripheral in vm.peripherals) {
            val gatt = peripheral.gatt
            gatt?.disconnect()
            gatt?.close()
        }

        // A call is ended here only if it had permission to start and has not already ended.
        if (!isCallEnded && hasPermission) {
            disconnectFromConference()
        }

        // Log out of pulse unless the call is being transferred
        if (!vm.isTransferring) vm.pulse.onLogout()

        VersionMappingService.instance.destroy()

        accessibilityListener?.let {
            (getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager)
                .removeAccessibilityStateChangeListener(it)
        }
        // Cleared after removal so monitorAccessibility cannot remove a stale listener later.
        accessibilityListener = null

        // Cancels every coroutine started with this class's launch; coroutines in MainScope and
        // lifecycleScope are not part of this job.
        job.cancel()

        super.onDestroy()
    }

    /**
     * The activity is kept across configuration changes, so call state and renderers persist and
     * only the view tree is rebuilt.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        // Renderers must leave their old parents before the new layout adds them, since a View
        // with a parent cannot be added to another ViewGroup.
        removeRenderers()
        // commitNow removes the version fragment synchronously, so addFragments does not add a
        // second fragment under the same tag.
        removeFragments()

        // Reads the orientation from the new config, not from resources, which may not yet reflect
        // it.
        loadLayoutBasedOnOrientation(config)

        // Update the UI for the new orientation
        updateChangeLayoutButton(config)
        updateMoreControlButtonDescription()
    }

    /**
     * Back never leaves the call directly; it always goes through the disconnect confirmation.
     */
    override fun onBackPressed() {
        openDisconnectDialog()
    }

    override fun onUserInteraction() {
        // In landscape, each touch calls stopInActivityTimer(false); the inactivity LiveData
        // observed in observeInActiveLiveData controls the toolbar fade.
        if (vm.inLandscape) vm.stopInActivityTimer(false)
        super.onUserInteraction()
    }

    private fun updateChangeLayoutButton(config: Configuration) {
        // Guests never see the button. For hosts: a landscape screen with the side panel open
        // removes it (GONE), reconnecting keeps it INVISIBLE, and otherwise it is visible.
        if (vm.isHost) {
            if (vm.sidePanelOpen && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                binding.changeLayoutBtn?.visibility = View.GONE
            } else if (!vm.reconnecting) {
                binding.changeLayoutBtn?.visibility = View.VISIBLE
            } else {
                binding.changeLayoutBtn?.visibility = View.INVISIBLE
            }
        } else {
            binding.changeLayoutBtn?.visibility = View.INVISIBLE
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun returnToMainActivity() {
        // Services and receivers are released before navigating, so nothing calls into this
        // activity while it finishes.
        unbindCallService()
        unbindClearCallService()
        unregisterBluetoothReceiver()

        val intent = Intent(this, MainActivity::class.java)
        // Hosts are sent back to the staff tab.
        if (vm.isHost) intent.putExtra(getString(R.string.skip_to_staff_tab), true)
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking another one, and
        // the disconnect extra tells it the call ended.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(getString(R.string.conference_disconnect), true)
        startActivity(intent)

        // finish follows startActivity, so this screen is removed from the back stack.
        finish()
    }

    /**
     * Called once per service connection. Later layouts reuse these instances, which is why they
     * must be detached before each rebuild.
     */
    private fun instantiateRenderers() {
        localView = SurfaceViewRenderer(this)
        remoteView = SurfaceViewRenderer(this)
        hdPresentationView = SurfaceViewRenderer(this)
        presentationView = ImageView(this)
        presentationZoomView = ZoomImageView(this)
    }

    // This part of the class covers the conference call lifecycle: wiring up the video renderers,
    // connecting and disconnecting, error handling, and rebuilding the layout for a new orientation.
    /**
     * Adds the remote and local renderers to their layouts and, while presenting,
     * restores the presentation view and its HD state.
     */
    private fun createRenderers() {
        // initialize UI views
        binding.remoteViewLayout.addView(remoteView)
        // The local view sits in its own layout; swapPresentationAndRemoteViews re-adds it there
        // to keep it on top.
        binding.localViewLayout.addView(localView)


        // Only during an active presentation; otherwise the presentation layout stays empty.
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
        // A configuration change can arrive before CallService binds and inflates the first
        // layout.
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
        // The extras come from the screen that launched the call. A missing string extra becomes
        // the text "null" through toString().
        val intent = intent
        val saveToHistory = intent.getBooleanExtra(getString(R.string.vmr_history_save_key), false)
        val patientInfo = intent.getParcelableExtra<PatientInfo>(getString(R.string.vmr_history_patient_key))
        val isTransferring = patientInfo?.isTransfer ?: false
        val callWasMicMuted = patientInfo?.micMuted ?: false
        val callWasVideoMuted = patientInfo?.videoMuted ?: false
        vm.conference = intent.getStringExtra(getString(R.string.vmr_history_conference_key)).toString()
        vm.pin = intent.getStringExtra(getString(R.string.vmr_history_pin_key)).toString()
        vm.displayName = intent.getStringExtra(getString(R.string.vmr_history_name_key)).toString()

        // The appointment id is kept only when the appointment is for this same conference and
        // pin; otherwise appointmentId is null.
        val appointment = intent.getParcelableExtra<Appointment?>(getString(R.string.appointment))
        vm.appointmentId = appointment?.takeIf {
            it.sameConference(vm.conference, vm.pin)
        }?.appointmentId

        // The service renders into the three SurfaceViewRenderers passed here and reports back
        // through the ConferenceCallback.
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
                    // Both HOST and CHAIR roles get host behavior throughout the screen.
                    vm.isHost = role == Role.HOST || role == Role.CHAIR
                    // myUUID stays null when no session info is returned, and chat sends then skip
                    // adding the local message.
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

                    // A call with patientInfo is saved as a patient session. Without it, the
                    // session is saved as host or veteran depending on role. The heartbeat starts
                    // only after the save completes.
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

                    // The VSIS base URL is built from the referer host stored on
                    // PexipApi.Conference.
                    vm.setVsisUrl("https://${PexipApi.Conference.referer}")

                    showToast(getString(R.string.conference_connected))
                    versionAwarenessViewModel.conference = vm.conference
                    versionAwarenessViewModel.pin = vm.pin
                    versionAwarenessViewModel.isHost = vm.isHost

                    if (vm.isHost) {
                        vm.silentSignalHost.reset()
                    }

                    // Transfers skip the "Connected" event, matching the skip for "Disconnected"
                    // in disconnectFromConference.
                    if (!isTransferring) {
                        vm.pulse.onEvent("Connected").log(
                            LogLevel.INFO,
                            "Connected to conference: ${vm.conference}"
                        )
                    }

                    // Scanning starts only when the Bluetooth permissions are already granted; a
                    // detected problem opens ResetBluetoothDialog.
                    if (hasPermissions(this@ConferenceActivity, blueToothPermissions)) {
                        bluetoothManager.startScanning(this@ConferenceActivity) {
                            ResetBluetoothDialog.openDialog(this@ConferenceActivity)
                        }
                    }

                    // Starts the call notification service as a foreground service; onDestroy
                    // stops it.
                    val startIntent = Intent(this@ConferenceActivity, CallNotificationService::class.java)
                    startForegroundService(startIntent)

                    // Restores the mute states carried over from a transferred call, so the new
                    // conference starts as muted as the old one.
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
                    // Auto-lock setup applies to hosts only; a conference update that reports
                    // locked clears it.
                    if (vm.isHost) {
                        initAutoLockDialog()
                    }
                }

                override fun onCallError(errorMessage: String) {
                    // Marked ended first, so onDestroy does not try to end a call that never
                    // connected.
                    isCallEnded = true
                    connectErrorDialog(errorMessage)
                    vm.pulse.log(
                        LogLevel.ERROR,
                        "Error when connecting to conference: ${vm.conference}"
                    )
                }

                // An expired token is handled like an exhausted reconnect: disconnect and show the
                // interrupted dialog.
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
        // When fragments can no longer be added, only a toast is shown and the screen stays open.
        if (fm.isDestroyed) {
            showToast (errorMessage)
        }
        else
        {
            val dialogTitle = getString(R.string.conference_connect_error_dialog_title)
            val dialogText = errorMessage
            val positiveButtonMessage = getString(R.string.conference_connect_error_dialog_ok)
            val dialog = GenericDialog()
            dialog.callbacks = object : GenericDialog.Callbacks {
                override fun positiveBehavior() {
                    returnToMainActivity()
                }
            }
            dialog.title = dialogTitle
            dialog.content = dialogText
            dialog.positiveButton = positiveButtonMessage

            val ft = fm.beginTransaction()
            ft.add(dialog, "ConferenceErrorDialog")
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Disconnect from the conference
     */
    internal fun disconnectFromConference() {
        // Only the first caller gets past this block; later calls return without repeating
        // teardown.
        synchronized(disconnectLock) {
            if (isCallEnded) {
                return
            }
            isCallEnded = true
        }

        // Teardown order: end the media session, stop the heartbeat and phone monitoring, release
        // audio routing, remove the stethoscope stream, reset Bluetooth counters, then update the
        // UI and logs.
        callService?.end()
        vm.stopHeartbeat()
        listenForPhonecalls(false)
        audioSwitch.stop()
        bluetoothManager.ekoInstance.deleteLiveStream()
        bluetoothManager.ekoInstance.disconnectedIfNeeded()
        // Clearing the counts lets each audio device start fresh in the next call.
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
        // Participants are cleared last, after logging, so the log lines are written before the
        // list is emptied.
        vm.participantManager.clearAll()
    }

    private fun loadLayoutBasedOnOrientation(config: Configuration) {
        // A fresh binding and view tree are built on every call, so every listener and visibility
        // below is reapplied from the stored flags.
        binding = ActivityConferenceBinding.inflate(layoutInflater)
        // The local view's visibility is read before setContentView and restored 50 ms later by
        // restoreLocalView.
        val currentVisibility = localView.visibility
        setContentView(binding.root)
        // While true, the update helpers skip their accessibility announcements, so a rotation
        // does not read out state that has not changed.
        vm.orientationUpdating = true
        vm.inLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

        binding.lifecycleOwner = this
        binding.viewModel = vm

        if (vm.inLandscape) {
            // Landscape and portrait use different scales prepared by ViewScale.
            vm.viewScale.postValue(ViewScale.viewScaleInLandscape)
        } else {
            vm.viewScale.postValue(ViewScale.viewScaleInPortrait)
        }

        // The stop-share button's margins and padding from the fresh layout are stored as the
        // baseline that updateStopShareButton restores; missing margins fall back to 0.
        vm.stopShareBtnTopMargin = binding.stopShareBtn.layoutParams?.let {
            (it as? ViewGroup.MarginLayoutParams)?.topMargin
        } ?: 0
        vm.stopShareBtnRightMargin = binding.stopShareBtn.layoutParams?.let {
            (it as? ViewGroup.MarginLayoutParams)?.rightMargin
        } ?: 0
        vm.stopShareBtnPadding = binding.stopShareBtn.paddingLeft

        // Renderers are added before the chat views and buttons are set up.
        createRenderers()
        // send updates to video layout
        setupParticipantAndChatViews()
        updateMicBtn()
        updateVideoBtn()
        updateCameraBtn()
        updateHideShowSelfViewBtn()
        // Hidden right away and restored from the value saved above once restoreLocalView's 50 ms
        // delay ends.
        localView.visibility = View.INVISIBLE
        updateStethoscopeBtn()
        updateConferenceLockedIcon()
        updateRaiseHandBtn()
        bluetoothDelegate?.updateLayout()
        updateHideShowPeripheralStackBtn()
        updateSilentSignalButton(config)
        updateStopShareButton()
        if (CameraUtil.hasFlashlight(applicationContext)) setFlashlightBtnClickListener()
        // Call controls are wired only when a call is live; otherwise onCallSuccess wires them.
        if (CallService.isConnected) {
            callControlToolbarListeners()
            setVACaresListener()
            setHostFunctions()
        }

        // Shown explicitly, since the inactivity animation may have left it GONE in the old
        // layout.
        binding.callToolbar.wrapper.visibility = View.VISIBLE

        // The side panel and inactivity timer exist only in landscape. Portrait clears the
        // landscape-only icons and stops the timer.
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
        // Restoring the local view is delayed, and the version fragment is added afterwards on the
        // main dispatcher.
        restoreLocalView(currentVisibility)
        addFragments()
        if (vm.inLandscape)
            updateLiveCaptionLayout()
        // The captions button and history are built only when captions are available for this
        // conference.
        if (vm.isLiveCaptionsAvailable) {
            setupCCBtn()
            setupCCHistoryView()
        }
        if (vm.isLiveCaptionsEnabled) {
            updateCCHistoryView(true)
            if (vm.isCCHistoryVisible) {
                // Tab 1 is chosen when isCCHistoryVisible is true, and tab 0 otherwise.
                binding.ccHistoryView.ccHistoryTab.getTabAt(1)?.select()
            } else {
                binding.ccHistoryView.ccHistoryTab.getTabAt(0)?.select()
            }
        }

        // A reconnect that began before the rotation keeps its banner visible in the new layout.
        if (vm.reconnecting) {
            binding.reconnNotificationLayout.reconnNotification.visibility = View.VISIBLE
        }

        if (vm.closedCaptionsThrottle != null) {
            // keep showing the current captions in the new layout
            binding.liveCaptions.visibility = View.VISIBLE
            binding.liveCaptions.text = vm.currentCaptions
        }

        // The argument false is passed to disableEmoji for the chat input.
        binding.chatEditText.disableEmoji(this, false)
    }

    /**
     * Brief time delay before restoring the local video view's visibility.
     */
    private fun restoreLocalView(visibility: Int) {
        launch {
            // A 50 ms delay on the main dispatcher before restoring the saved visibility.
            delay(50)
            localView.setVisibility(visibility)
        }
    }

    private fun removeFragments() {
        val fragment = fm.findFragmentByTag(FRAGMENT_TAG)
        if (fragment != null) {
            val transaction = fm.beginTransaction()
            transaction.remove(fragment)
            // Synchronous removal, so the later add in addFragments cannot find the old fragment.
            transaction.commitNow()
        }
    }

    private fun addFragments() {
        // The transaction is posted to the main dispatcher, so it runs after
        // loadLayoutBasedOnOrientation returns.
        launch(Dispatchers.Main) {
            val transaction = fm.beginTransaction()
            transaction.setReorderingAllowed(true)
            transaction.add(
                R.id.versionAwarenessFragment,
                VersionAwarenessFragment(),
                FRAGMENT_TAG
            )
            // Allows the add even if the activity has already saved its state.
            transaction.commitAllowingStateLoss()
        }
    }

    private fun observeInActiveLiveData() {
        vm.inActiveLiveData().observe(this) {
            // The toolbar fades out only when the user is idle and accessibility services are off;
            // otherwise it is shown.
            if (it && vm.isAccessibilityEnabled.not()) {
                animateHideConferenceBar()
            } else {
                animateShowConferenceBar()
            }
        }
    }

    private fun animateShowConferenceBar() {
        // The fade-in takes 100 ms; the visibility is set to VISIBLE when it ends.
        binding.callToolbar.wrapper.animate()
            .alpha(1f)
            .setDuration(100)
            .withEndAction {
                binding.callToolbar.wrapper.clearAnimation()
                binding.callToolbar.wrapper.visibility = VISIBLE
            }

        // The undocked signal button exists only in some layouts; after the fade,
        // updateSilentSignalButton decides its real visibility.
        binding.signalButtonLayoutUndocked?.let { layout ->
            layout.animate()
                .alpha(1f)
                .setDuration(100)
                .withEndAction {
                    layout.clearAnimation()

                    updateSilentSignalButton(layout.resources.configuration)
                }
        }
    }

    /**
     * The fade-out takes 1000 ms, ten times slower than the fade-in.
     */
    private fun animateHideConferenceBar() {
        binding.callToolbar.wrapper.animate()
            .alpha(0f)
            .setDuration(1000)
            .withEndAction {
                binding.callToolbar.wrapper.clearAnimation()
                // Only landscape removes the toolbar; portrait keeps it VISIBLE at zero alpha.
                binding.callToolbar.wrapper.visibility =
                    if (binding.callToolbar.wrapper.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) GONE else VISIBLE
            }

        binding.signalButtonLayoutUndocked?.let {
            it.animate()
                .alpha(0f)
                .setDuration(1000)
                .withEndAction {
                    it.clearAnimation()
                    it.visibility = GONE
                }
        }
    }

    /**
     * Called on a successful call and on each layout rebuild while a call is live, so every
     * listener is re-attached to the current binding.
     */
    private fun callControlToolbarListeners() {

        binding.callToolbar.toggleMicBtn.setOnClickListener {
            // Local state flips first and the service is told the new state. The button icon
            // follows the flag, not the service result.
            vm.micMuted = vm.micMuted.not()
            callService?.muteAudioOrVideo("audio", vm.micMuted)
            updateMicBtn()
        }

        binding.callToolbar.toggleVideoBtn.setOnClickListener {
            vm.videoMuted = vm.videoMuted.not()
            callService?.muteAudioOrVideo("video", vm.videoMuted)
            updateVideoBtn()
        }

        binding.callToolbar.toggleCameraBtn.setOnClickListener {
            // The camera flag flips only if the service reports that the switch succeeded.
            val success = callService?.switchCamera(vm.useFrontCamera.not()) ?: false
            if (success) {
                vm.useFrontCamera = vm.useFrontCamera.not()
                updateCameraBtn()
                // Background blur is kept only for the front camera; switching to the back camera
                // turns it off, and switching back turns it on again.
                if (vm.bgBlured) {
                    if (vm.useFrontCamera.not()) {
                        callService?.blurBackground(false)
                    } else {
                        callService?.blurBackground(true)
                    }
                }

                // The flashlight button appears only on the back camera, so it is refreshed after
                // each successful switch.
                if (CameraUtil.hasFlashlight(applicationContext)) {
                    updateFlashlightBtn()
                }
            }
        }

        // Hosts get the host controls dialog; guests get the guest actions dialog, with the
        // captions availability and enabled state passed as arguments.
        binding.callToolbar.moreControlBtn.setOnClickListener {
            if (vm.isHost) {
                HostControlsDialog().show(fm, "HostControlsDialog")
            } else {
                GuestActionsDialog().apply {

                    arguments = Bundle().apply {
                        putBoolean(
                            this@ConferenceActivity.getString(R.string.is_cc_available_key),
                            this@ConferenceActivity.vm.isLiveCaptionsAvailable
                        )
                        putBoolean(
                            this@ConferenceActivity.getString(R.string.is_cc_enabled_key),
                            this@ConferenceActivity.vm.isLiveCaptionsEnabled
                        )
                    }

                    show(fm, "GuestActionsDialog")
                }
            }
        }

        binding.callToolbar.hangupBtn.setOnClickListener {
            // Disabled at once to block double taps; the dialog's cancel path re-enables it.
            binding.callToolbar.hangupBtn.isEnabled = false

            // A host with silent signals enabled shows a disconnect progress view and runs
            // disconnectAfterSilentSignals instead of the confirmation dialog.
            if (vm.isHost && vm.signalEnabled) {
                binding.disconnectInProgress.visibility = VISIBLE
                launch { disconnectAfterSilentSignals() }
            } else {
                // Passes the hang-up button so focus can return to it when the dialog is
                // cancelled.
                openDisconnectDialog(binding.callToolbar.hangupBtn)
            }
        }

        binding.hideShowSelfView.setOnClickListener {
            vm.selfViewHidden = vm.selfViewHidden.not()
            updateHideShowSelfViewBtn()
        }

        // Refocusing the button keeps accessibility focus on it after the icon changes.
        binding.hideShowPeripheralStack.setOnClickListener {
            vm.peripheralsMinimized = vm.peripheralsMinimized.not()
            updateHideShowPeripheralStackBtn()
            binding.hideShowPeripheralStack.focus()
        }

        binding.callToolbar.toggleRaiseHandBtn.setOnClickListener {

            // Only works once the conference has started. It asks for the opposite of the current
            // hand state; vm.handRaised changes later, in onHandRaiseChange.
            if (vm.isStarted) {
                callService?.buzz(
                    CallService.participantUuid,
                    vm.handRaised.not()
                ) { success ->
                    if (!success) {
                        // With handRaised still false, the failed action was a raise, so the error
                        // names the raise action; otherwise it names the lower action.
                        val action =
                            if (!vm.handRaised) getString(R.string.pexip_event_raise_hand) else getString(
                                R.string.pexip_event_lower_hand
                            )
                        val message = getString(R.string.pexip_event_error_dialog_message, action)
                        openPexipApiErrorDialog(message)
                    }
                }
            }
        }
    }

    private fun updateMicBtn() {
        with(binding.callToolbar.toggleMicBtn) {
            if (vm.micMuted) {
                setImageResource(R.drawable.ic_baseline_mic_off_24)
                contentDescription = getString(R.string.microphone_unmute)
                // The tag records which drawable is shown, since an ImageView does not expose its
                // resource id.
                tag = R.drawable.ic_baseline_mic_off_24
            } else {
                setImageResource(R.drawable.ic_baseline_mic_24)
                contentDescription = getString(R.string.microphone_mute)
                tag = R.drawable.ic_baseline_mic_24
            }
        }
    }

    private fun updateVideoBtn() {
        with(binding.callToolbar.toggleVideoBtn) {
            if (vm.videoMuted) {
                setImageResource(R.drawable.ic_baseline_videocam_off_24)
                contentDescription = getString(R.string.video_enable)
                tag = R.drawable.ic_baseline_videocam_off_24
            } else {
                setImageResource(R.drawable.ic_baseline_videocam_24)
                contentDescription = getString(R.string.video_disable)
                tag = R.drawable.ic_baseline_videocam_24
            }
        }
    }

    private fun updateCameraBtn() {
        binding.callToolbar.toggleCameraBtn.apply {
            contentDescription = if (vm.useFrontCamera) {
                getString(R.string.switch_to_back_camera)
            } else {
                getString(R.string.switch_to_front_camera)
            }
        }
    }

    private fun updateFlashlightBtn() {
        with(binding.flashlightBtn) {
            // The front camera hides the button and forces flashlightOn to false, so the light is
            // recorded as off after a camera switch.
            if (vm.useFrontCamera) {
                visibility = GONE
                vm.flashlightOn = false
            } else {
                visibility = VISIBLE

                if (vm.flashlightOn) {
                    setImageResource(R.drawable.ic_flashlight)
                    contentDescription = getString(R.string.flashlight_button)
                    tag = R.drawable.ic_flashlight
                } else {
                    setImageResource(R.drawable.ic_off_flashlight)
                    contentDescription = getString(R.string.flashlight_off_button)
                    tag = R.drawable.ic_off_flashlight
                }
            }
        }
    }

    private fun setFlashlightBtnClickListener() {
        updateFlashlightBtn()
        binding.flashlightBtn.setOnClickListener {
            // The flag flips only when the service reports success.
            val success = callService?.turnOnFlashlight(vm.flashlightOn.not()) ?: false
            if (success) {
                vm.flashlightOn = vm.flashlightOn.not()
                updateFlashlightBtn()
            }
        }
    }

    /**
     * Called after conference updates and on each layout rebuild; INVISIBLE keeps the icon's space
     * reserved.
     */
    fun updateConferenceLockedIcon() {
        binding.conferenceLockedIcon.visibility = if (vm.conferenceLocked) VISIBLE else INVISIBLE
    }


    private fun updateHideShowPeripheralStackBtn() {

        with(binding.hideShowPeripheralStack) {
            bluetoothDelegate?.updateLayout()
            if (vm.peripheralsMinimized) {
                setImageResource(R.drawable.ic_baseline_open_in_full_24)
                contentDescription = getString(R.string.bluetooth_show_peripherals)

                // Announcements fire only for user toggles, not while a layout is being rebuilt.
                if (!vm.orientationUpdating) {
                    announceForAccessibility(getString(R.string.bluetooth_peripherals_hidden))
                }
            } else {
                setImageResource(R.drawable.ic_baseline_close_fullscreen_24)
                contentDescription = getString(R.string.bluetooth_hide_peripherals)

                if (!vm.orientationUpdating) {
                    announceForAccessibility(getString(R.string.bluetooth_peripherals_shown))
                }
            }

        }
    }


    // Display content description and different icon based on if self view is hidden
    private fun updateHideShowSelfViewBtn() = with(binding) {
        val showSelfViewButton = hideShowSelfView
        // Hiding the self view only makes the local renderer INVISIBLE; the local video is not
        // stopped.
        if (vm.selfViewHidden) {
            localView.visibility = View.INVISIBLE
            showSelfViewButton.setImageResource(R.drawable.ic_baseline_open_in_full_24)
            showSelfViewButton.contentDescription = getString(R.string.show_self_view)
            if (!vm.orientationUpdating) {
                showSelfViewButton.announceForAccessibility(
                    getString(R.string.self_view_hidden)
                )
            }
        } else {
            localView.visibility = View.VISIBLE
            showSelfViewButton.setImageResource(R.drawable.ic_baseline_close_fullscreen_24)
            showSelfViewButton.contentDescription = getString(R.string.hide_self_view)
            if (!vm.orientationUpdating) {
                showSelfViewButton.announceForAccessibility(
                    getString(R.string.self_view_shown)
                )
            }
        }
    }

    // Update track icon and color based on if hand is raised
    private fun updateRaiseHandBtn() = with(binding) {
        val raiseHandBtn = callToolbar.toggleRaiseHandBtn

        // The raised state uses the raise_hand_icon tint, and the lowered state uses white.
        if (vm.handRaised) {
            raiseHandBtn.setImageResource(R.drawable.ic_raise_hand)
            raiseHandBtn.setColorFilter(getColor(R.color.raise_hand_icon))
            raiseHandBtn.contentDescription = getString(R.string.lower_hand)
        } else {
            raiseHandBtn.setImageResource(R.drawable.ic_baseline_front_hand_24)
            raiseHandBtn.setColorFilter(getColor(R.color.white))
            raiseHandBtn.contentDescription = getString(R.string.raise_hand)
        }
    }

    // Setup stehthoscope click listener if eko is connected
    fun updateStethoscopeBtn(): Unit = with(binding) {

        // The stethoscope button is enabled only while a stethoscope is connected; otherwise any
        // live stream is removed and the button is disabled.
        if (vm.ekoConnected) {
            stethoscopeView.isEnabled = true
            // Starts a new collector of the live-stream URL in lifecycleScope, using
            // StethoscopeUrlCollector, each time this branch runs.
            lifecycleScope.launch {
                bluetoothManager.ekoInstance.liveStreamURLFlow.collect(StethoscopeUrlCollector)
            }

            // button click callback
            stethoscopeView.setOnClickListener {
                onClickStethoscopeBtn()
            }
            launch { stethoscopeView.visibility = View.VISIBLE }
        } else {
            // Clearing the listener and removing the connected-device observers stops
            // onClickStethoscopeBtn's observer from starting a stream later.
            stethoscopeView.setOnClickListener(null)

            vm.liveStreamStarted = false
            bluetoothManager.ekoInstance.deleteLiveStream()
            bluetoothManager.ekoInstance.connectedDeviceLiveData.removeObservers(this@ConferenceActivity)
            launch { stethoscopeView.visibility = View.INVISIBLE }
        }
    }

    // Start the Eko live stream if available
    private fun onClickStethoscopeBtn() {
        // Disabled until one of the enableStethoscopeAfter helpers re-enables it from a stream
        // callback or an error path.
        binding.stethoscopeView.isEnabled = false
        if (vm.ekoConnected) {

            // Event listener for stethoscope related callbacks
            val liveStreamListener = object : ECLiveStreamListener {
                override fun failedLiveStream(streamID: String, error: String) {
                    launch(Dispatchers.Main) { enableStethoscopeAfterStreamFailed() }
                }

                override fun startedLiveStream(streamID: String, viewerURL: String, embeddedURL: String) {
                    vm.liveStreamStarted = true

                    // Send message to remote participants to view its stream
                    callService?.sendMessage(viewerURL) {
                        if (it) {
                            vm.myUUID?.let { uid ->
                                addChatMessage(
                                    chatMessage = ChatMessage(
                                        uuid = uid,
                                        sender = "You",
                                        message = viewerURL
                                    )
                                )
                            }
                        } else {
                            // Delete livestream to ensure that its not left on the EKO cloud
                            bluetoothManager.ekoInstance.deleteLiveStream()
                            launch { showPexipStreamStartError() }
                        }
                    }
                    launch(Dispatchers.Main) { enableStethoscopeAfterStreamStarted() }
                }

                // Re-enables the button and clears liveStreamStarted, so the next click can start
                // a new stream.
                override fun endedLiveStream(streamID: String) {
                    launch(Dispatchers.Main) { enableStethoscopeAfterStreamEnded() }
                    vm.liveStreamStarted = false
                }

                override fun analysisReady(analysis: ECRecordingAnalysis) {}
                override fun analysisStarted() {}
                override fun recordingEnded(recording: ECRecording) {}
                override fun recordingStarted() {}
            }

            // Start the live stream when the connected eko device is delivered
            bluetoothManager.ekoInstance.connectedDeviceLiveData.observe(this) {
                val viewerUrl = bluetoothManager.ekoInstance.liveStreamURLFlow.value?.viewingURL
                // A null or empty viewing URL means no stream exists yet.
                if (viewerUrl.isNullOrEmpty()) {
                    try {
                        bluetoothManager.ekoInstance.startLiveStream(liveStreamListener)
                    } catch (e: Exception) {
                        Timber.tag("ConferenceActivity").e("start livestream exception: ${e.message}")
                        launch(Dispatchers.Main) {
                            enableStethoscopeAfterClick()
                        }
                        showToast("Failed to start live stream")
                    }

                } else {
                    // When a URL exists but liveStreamStarted is false, the stream is treated as a
                    // leftover and deleted.
                    if (vm.liveStreamStarted) {
                        showToast("Live stream is in progress")
                    } else {
                        // Delete the livestream from eko if it is not in progress
                        bluetoothManager.ekoInstance.deleteLiveStream()
                    }
                    launch(Dispatchers.Main) { enableStethoscopeAfterClickSecond() }
                }
            }
        }
    }

    // Prompts user if they really want to disconnect
    internal fun openDisconnectDialog(returnFocusTo: View? = null) {
        // Confirming removes this user's session record first: patient info for guests, the host
        // session for hosts. It then disconnects and leaves. Guests also stop the waiting-room
        // polling.
        val dialog = GenericDialog()
        dialog.callbacks = object : GenericDialog.Callbacks {
            override fun positiveBehavior() {
                if (!vm.isHost) {
                    vm.deletePatientInfo {
                        disconnectFromConference()
                        returnToMainActivity()
                        vm.stopPolling()
                    }
                } else {
                    vm.deleteHostSession {
                        disconnectFromConference()
                        returnToMainActivity()
                    }
                }
            }

            // Cancelling re-enables the hang-up button that was disabled on tap, and returns focus
            // to the view that opened the dialog.
            override fun negativeBehavior() {
                binding.callToolbar.hangupBtn.isEnabled = true
                returnFocusTo?.focus()
            }
        }

        dialog.title = getString(R.string.disconnect_dialog_title)
        dialog.content = getString(R.string.disconnect_dialog_text)
        dialog.positiveButton = getString(R.string.disconnect_dialog_btn_exit)
        dialog.negativeButton = getString(R.string.disconnect_dialog_btn_cancel)

        dialog.show(fm, "DisconnectDialog")
    }

    private fun directMessageHandler(message: String, uuid: String, sender: String) {
        // Messages from a uuid not in participantManager are dropped, but the announcement below
        // still fires.
        vm.participantManager.find(uuid)?.let { peer ->
            val isNewChat = peer.getMessages().isEmpty()
            val isActiveChat = directChatViewModal.activeUser != null

            // Three cases. A first message with no direct chat open opens a new dialog for the
            // peer. A first message while another chat is open is queued for later. Otherwise the
            // message only goes to onMessageReceived.
            if (isNewChat && !isActiveChat) {

                // Show a new direct chat dialog for this peer
                DirectChatDialog().also {
                    it.arguments = bundleOf(
                        Pair("uuid", uuid),
                        Pair("name", peer.name)
                    )
                }.show(fm, "DirectChatDialog")

            } else if (isNewChat) {
                // queue this first message for the peer's direct chat dialog after it is opened
                directChatViewModal.queueFirstMessage(uuid, peer.name)
            }

            // Inform the direct chat dialog of incoming messages
            directChatViewModal.onMessageReceived(message, uuid, sender)
        }
        binding.root.announceForAccessibility(getString(R.string.direct_chat_announcement))
    }

    // Pexip Events
    private fun setPexipEventListeners() {

        // One callback object handles every Pexip event type; reconnectCallSuccess registers it
        // again after an ICE restart.
        callService?.pexipSse(object : PexipEventCallback {

            /**
             * Chat Message Received
             */
            override fun onMessage(pexipEvent: PexipEvent) {
                // The uuid, direct and payload fields are read with asString and asBoolean, so
                // they must be present in the event data.
                val uuid = pexipEvent.data["uuid"].asString
                val isDirect = pexipEvent.data["direct"].asBoolean
                val message = pexipEvent.data["payload"].asString

                // Direct messages are handled only when direct chat is enabled; group messages are
                // added to the chat and announced.
                vm.participantManager.find(uuid)?.let { participant ->
                    if (isDirect && vm.directChatEnabled) directMessageHandler(
                        message,
                        uuid,
                        participant.name
                    )
                    else if (!isDirect) {
                        addChatMessage(ChatMessage(uuid, participant.name, message))
                        chatView.announceForAccessibility(getString(R.string.chat_received))
                        toggleCCHistoryChatNotifier()
                    }
                }
                // Runs for every message, even from an unknown uuid, so the notification icon can
                // still update.
                onChatMessageReceived(isDirect, uuid)
            }

            /**
             * Conference Updated Event
             */
            override fun onConferenceUpdate(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Each update refreshes the locked and guests-muted flags before the started
                // check.
                val started = pexipEvent.data["started"].asBoolean
                vm.conferenceLocked = pexipEvent.data["locked"].asBoolean
                vm.guestsMuted = pexipEvent.data["guests_muted"].asBoolean

                // The first update with started true sets up live captions, since vm.isStarted is
                // still false. Each started update sends a heartbeat and stops waiting-room
                // polling.
                if (started) {
                    if (!vm.isStarted) setupLiveCaptioning()
                    vm.isStarted = true
                    vm.sendHeartbeat()
                    vm.stopPolling()
                }

                // The lock icon and silent-signal button are refreshed on every update, and a
                // locked conference clears the auto-lock.
                updateConferenceLockedIcon()
                updateSilentSignalButton(resources.configuration)
                if (vm.conferenceLocked) clearAutoLock()
            }

            /**
             * Participant Sync Begin Event
             */
            override fun onParticipantSyncBegin(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // A sync begins with an empty list; the create events that follow rebuild it.
                vm.participantManager.clearParticipants()
            }

            /**
             * Participant Sync End Event
             */
            override fun onParticipantSyncEnd(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
            }


            /**
             * Participant Create Event
             *
             * If user is host, update participant name on mask
             */
            override fun onParticipantCreate(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Hosts re-send a masked participant's name to the service so the overlay text
                // matches the participant list.
                val p = vm.participantManager.add(pexipEvent.data)
                participantsAdapter.notifyDataSetChanged()
                if (vm.isHost && p.hasMask()) {
                    val service = this@ConferenceActivity.callService
                    service?.hostChangeParticipantOverlayText(p.uuid, p.name)
                }
            }

            /**
             * Participant Update Event
             */
            override fun onParticipantUpdate(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                vm.participantManager.update(pexipEvent.data)
                participantsAdapter.notifyDataSetChanged()
            }

            /**
             * Participant Delete Event
             */
            override fun onParticipantDelete(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // A non-null result means the uuid was found and removed, which triggers the
                // accessibility recount.
                vm.participantManager.delete(pexipEvent.data["uuid"].asString)?.let {
                    checkNumberOfParticipantsForAccessibility()
                }
                participantsAdapter.notifyDataSetChanged()
            }

            /**
             * Stage Event
             */
            override fun onStage(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
            }

            /**
             * Presentation Start Event
             */
            override fun onPresentationStart(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Starting a presentation enables HD first, then swapHdTracks reads the
                // still-false swap flag, so the remote video goes to the HD view and the
                // presentation to the main remote view. The flag then becomes true to match.
                vm.isWaitingToPresent = true
                setHdControls()
                vm.isPresenting = true
                swapHdTracks()
                updateStopShareButton()
                vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
                binding.presentationViewLayout.announceForAccessibility(getString(R.string.presentation_started))
            }

            /**
             * Presentation Stop Event
             */
            override fun onPresentationStop(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                vm.isWaitingToPresent = false
                // Ignored unless a presentation is active. A swapped layout is restored the same
                // way it was swapped: by track swap for HD, or by view swap for SD. The
                // presentation view is then removed.
                if (vm.isPresenting) {
                    vm.isPresenting = false
                    if (vm.isPresentationViewSwapped) {
                        if (vm.isPresentationHd) {
                            swapHdTracks()
                            vm.isPresentationViewSwapped = false
                        } else {
                            vm.isPresentationViewSwapped = false
                            swapPresentationAndRemoteViews()
                        }
                    }
                    removePresentationView()
                    updateStopShareButton()
                }
            }

            /**
             * Presentation Frame Event
             */
            override fun onPresentationFrame(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Each frame event carries an id that the service uses to fetch that frame;
                // PresentationFrameCallback receives it with this activity.
                callService
                    ?.getPresentationFrame(pexipEvent.id, PresentationFrameCallback(this@ConferenceActivity))
            }

            /**
             * Call Disconnected Event
             */
            override fun onCallDisconnected(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Participants are cleared whatever the connection state; the disconnect handling
                // runs only if the service still reports a connection.
                vm.participantManager.clearAll()
                if (CallService.isConnected) launch {
                    this@ConferenceActivity.handleCallDisconnected()
                }
            }

            /**
             * Disconnect Event
             */
            override fun onDisconnect(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                vm.participantManager.clearParticipants()
            }

            /**
             * Layout Event
             */
            override fun onLayout(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // The event's view name decides whether the self view is hidden; see onLayout.
                this@ConferenceActivity.onLayout(pexipEvent.data["view"].asString)
            }

            /**
             * Refer Event
             */
            override fun onRefer(pexipEvent: PexipEvent) {
                // The event data holds the refer token, so it is not logged
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name}")
                // The refer alias, token and this user's name are handed to
                // transferReferredPatient on the main scope.
                val confLinkName = pexipEvent.data["alias"].asString
                val token = pexipEvent.data["token"].asString
                val myName = CallService.participantName

                launch {
                    this@ConferenceActivity.transferReferredPatient(confLinkName, token, myName)
                }
            }

            /**
             * Live Captions Event
             */
            override fun onLiveCaptions(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
                // Each caption comes with an is_final flag, and both are passed to the caption
                // throttle.
                val caption: String = pexipEvent.data["data"].asString
                val lastText: Boolean = pexipEvent.data["is_final"].asBoolean

                onLiveCaptionThrottle(caption, lastText)
            }

            /**
             * Conference Status Event
             */
            override fun onConferenceStatus(pexipEvent: PexipEvent) {
                Timber.tag("ConferenceActivity").d("${pexipEvent.id} ${pexipEvent.name} ${pexipEvent.data}")
            }

        })
    }

    // Participant Manager Listener
    private fun setParticipantManagerListeners() {
        // Two callback sets are registered: one for insert, update and delete in the list, and one
        // for per-field changes.
        vm.participantManager.addCallback(object : ParticipantCrudCallbacks {
            override fun onAdd(participant: VirtualCareParticipant) {
                // The new participant is taken to be the last item, so the inserted index is size
                // - 1.
                participantsAdapter.onItemInserted(vm.participantManager.size - 1)
                if (participant.isGuest) participantChangeListener.postParticipantAdd(participant)
            }

            override fun onUpdate(
                current: VirtualCareParticipant,
                previous: VirtualCareParticipant,
                index: Int
            ) {
                participantsAdapter.onItemChanged(index)
            }

            override fun onDelete(participant: VirtualCareParticipant, index: Int) {
                // Guests are also reported to participantChangeListener on add and delete.
                participantsAdapter.onItemRemoved(index)
                if (participant.isGuest) participantChangeListener.postParticipantDelete(participant)
            }
        })

        vm.participantManager.addCallback(object : ParticipantChangeCallbacks {
            override fun onRoleChange(participant: VirtualCareParticipant, index: Int) {
                // Only the current user's own role changes are acted on.
                if (participant.isCurrentUser()) {
                    onSelfRoleChange(participant)
                    if (participant.isGuest)
                        participantChangeListener.postParticipantUpdate(participant)
                }
            }

            // Updates the local hand flag only when the participant is this user. The set of
            // raised-hand uuids is updated for everyone.
            override fun onHandRaiseChange(participant: VirtualCareParticipant, index: Int) {
                val handRaised = participant.isHandRaised
                val user = participant.uuid == CallService.participantUuid
                if (user) {
                    vm.handRaised = handRaised
                    updateRaiseHandBtn()
                }
                if (handRaised) vm.participantsWithHandRaised.add(participant.uuid)
                else vm.participantsWithHandRaised.remove(participant.uuid)

                // In landscape with the panel closed, the flag is true while at least one hand is
                // raised.
                if (vm.inLandscape && !vm.sidePanelOpen) vm.handRaisedLiveFlag.postValue(vm.participantsWithHandRaised.size > 0)
            }

            override fun onNameChange(participant: VirtualCareParticipant, index: Int) {
                // Chat entries from this participant take the new name, except the local entries
                // labelled "You".
                vm.chatMessages.forEachIndexed { j, chatMessage ->
                    if (chatMessage.uuid == participant.uuid && chatMessage.sender != "You") {
                        chatMessage.sender = participant.name
                        chatAdapter.notifyItemChanged(j)
                    }
                }
            }

            override fun onVersionAwarenessChange(participant: VirtualCareParticipant, index: Int) {

            }

            override fun onMuteChange(participant: VirtualCareParticipant, index: Int) {

            }

            override fun onMessageChange(participant: VirtualCareParticipant, index: Int) {

            }

            override fun onSilentSignal(participant: VirtualCareParticipant, index: Int) {

            }
        })
    }

    /**
     * Becoming host removes the patient record; becoming a guest removes the host session. In both
     * cases changeRole runs after the delete completes.
     */
    private fun onSelfRoleChange(participant: VirtualCareParticipant) {
        if (participant.isHost) {
            vm.deletePatientInfo {
                changeRole(participant.uuid, true)
            }
        } else {
            vm.deleteHostSession {
                changeRole(participant.uuid, false)
            }
        }
    }

    // This part of the class changes the user's role, sets up the host controls, and swaps and
    // displays the presentation and remote views.
    private fun changeRole(
        uuid: String,
        isHost: Boolean,
    ) {
        // The session record is rebuilt from the current Pexip token and referer plus this
        // conference's name and pin.
        val sessionInfo =
            ConferenceSessionInfo(
                sessionToken = PexipApi.Conference.sessionToken,
                conferenceName = vm.conference,
                referer = "https://${PexipApi.Conference.referer}",
                pin = vm.pin,
                participantSessionId = uuid,
            )

        // Set before the save, so every refresh below sees the new role.
        vm.isHost = isHost
        if (isHost) {
            vm.saveHost(sessionInfo) { vm.startHeartbeat() }
        } else {
            vm.saveVeteran(sessionInfo) { vm.startHeartbeat() }
        }

        updateChangeLayoutButton(resources.configuration)
        updateMoreControlButtonDescription()
        updateSilentSignalButton(resources.configuration)
        // Silent-signal state starts fresh for the new role: host tracking is reset, each
        // participant's signal is cleared and the host logo is turned off.
        vm.silentSignalHost.reset()
        vm.participantManager.forEach { participant ->
            vm.participantManager.updateSilentSignal(participant.uuid, false)
        }
        deactivateHostSignalLogo()
        setVACaresListener()
        // The version fragment hears about the role change only when version awareness is enabled.
        if (vm.versionAwarenessEnabled) versionAwarenessViewModel.roleChangedToHost.postValue(isHost)
        updateStopShareButton()
        setStopShareBtnClickListener()
        // A full refresh lets each row redraw its host-only controls.
        participantsAdapter.notifyDataSetChanged()
    }

    /**
     * Shows the layout button for hosts and wires it; it does not hide the button for guests,
     * which updateChangeLayoutButton handles.
     */
    private fun setHostFunctions() {
        if (vm.isHost) {
            binding.changeLayoutBtn?.visibility = View.VISIBLE

            binding.changeLayoutBtn?.setOnClickListener {
                LayoutControlsDialog().show(fm, "LayoutControlsDialog")
            }
        }
    }


    /**
     * Forces HD mode on and attaches the presentation track to the HD renderer.
     */
    private fun setHdControls() {
        vm.isPresentationHd = true
        startPresentingHD()
        setStopShareBtnClickListener()
    }

    private fun setStopShareBtnClickListener() {
        if (vm.isHost) {
            binding.stopShareBtn.setOnClickListener {
                // Disabled on tap; nothing happens when myUUID is unknown.
                binding.stopShareBtn.isEnabled = false
                vm.myUUID?.let { myUUID ->
                    lifecycleScope.launch { stopShare(myUUID) }
                }
            }
        }
    }

    /**
     * Leaving SD before entering HD, and HD before SD, keeps only one presentation view in the
     * layout.
     */
    private fun enableHdPresentation() {
        vm.isPresentationHd = true
        stopPresentingSD()
        startPresentingHD()
    }

    private fun disableHdPresentation() {
        vm.isPresentationHd = false
        stopPresentingHD()
        startPresentingSD()
    }

    /**
     * When swapped, the flag is briefly set to false so swapPresentationAndRemoteViews puts the
     * remote video back in the main layout, then set back to true so startPresentingHD can
     * re-apply the swap.
     */
    private fun stopPresentingSD() {
        if (vm.isPresentationViewSwapped) {
            vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
            swapPresentationAndRemoteViews()
            vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
        }

        // The click listener is cleared so taps on the empty layout stop swapping.
        binding.presentationViewLayout.removeAllViews()
        binding.presentationViewLayout.setOnClickListener(null)
    }

    /**
     * The tracks are unswapped only if swapped; the flag itself is left for startPresentingSD to
     * re-apply.
     */
    private fun stopPresentingHD() {
        if (vm.isPresentationViewSwapped) {
            swapHdTracks()
        }

        binding.presentationViewLayout.removeAllViews()
        binding.presentationViewLayout.setOnClickListener(null)

        // Detaches the presentation track so the HD renderer stops receiving frames.
        callService?.getTrack(CallService.REMOTE_PRESENTATION_TRACK)?.removeSink(hdPresentationView)
    }

    /**
     * The cast to LinearLayout.LayoutParams below requires presentationViewLayout to be a
     * LinearLayout, because addView gives the child its parent's params type.
     */
    private fun startPresentingSD() {
        binding.presentationViewLayout.addView(presentationView)
        // Swap presentation and remote video views on tap
        binding.presentationViewLayout.setOnClickListener {
            vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
            swapPresentationAndRemoteViews()
            binding.presentationViewLayout.announceForAccessibility(
                getString(R.string.presentation_views_swapped)
            )
        }

        (presentationView.layoutParams as LinearLayout.LayoutParams).let {
            // Fills the layout; FIT_CENTER keeps the frame's aspect ratio inside it.
            it.width = LinearLayout.LayoutParams.MATCH_PARENT
            it.height = LinearLayout.LayoutParams.MATCH_PARENT
            presentationView.layoutParams = it
        }

        presentationView.scaleType = ImageView.ScaleType.FIT_CENTER

        // Re-applies a swap recorded before the switch to SD.
        if (vm.isPresentationViewSwapped) {
            swapPresentationAndRemoteViews()
        }
    }

    private fun startPresentingHD() {
        // The presentation track gets the HD renderer as a sink before the view is placed.
        callService?.getTrack(CallService.REMOTE_PRESENTATION_TRACK)?.addSink(hdPresentationView)

        (hdPresentationView.parent as? ViewGroup)?.removeView(hdPresentationView)
        // Any previous parent is removed first, since a view can have only one parent.
        binding.presentationViewLayout.addView(hdPresentationView)
        // A tap swaps the tracks before flipping the flag, matching swapHdTracks, which reads the
        // flag as the state before the swap.
        binding.presentationViewLayout.setOnClickListener {
            swapHdTracks()
            vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
            binding.presentationViewLayout.announceForAccessibility(
                getString(R.string.presentation_views_swapped)
            )
        }

        (hdPresentationView.layoutParams as LinearLayout.LayoutParams).let {
            it.width = LinearLayout.LayoutParams.MATCH_PARENT
            it.height = LinearLayout.LayoutParams.MATCH_PARENT
            hdPresentationView.layoutParams = it
        }

        // The same flag flip trick as stopPresentingSD. With the flag true it is set false, so
        // swapHdTracks routes the presentation into remoteView, and then it is set true again.
        if (vm.isPresentationViewSwapped) {
            vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
            swapHdTracks()
            vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
        }
    }

    private fun swapHdTracks() {
        val presentation = callService?.getTrack(CallService.REMOTE_PRESENTATION_TRACK)
        val remote = callService?.getTrack(CallService.REMOTE_VIDEO_TRACK)

        // Reads the flag as the current state and moves to the other one. Swapped means
        // presentation in the HD view and remote in the main view; unswapped means the reverse.
        // Old sinks are removed before new ones are added.
        if (vm.isPresentationViewSwapped) {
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
                // Marks the dialog as the host-disconnected variant; its only action returns to
                // the main screen.
                isHostDisconnectedDialog = true
            }
        // Added through a transaction with commitAllowingStateLoss, so it can be shown after the
        // activity has saved its state.
        fm.beginTransaction().add(dialog, "DisconnectedDialog").commitAllowingStateLoss()
    }

    /**
     * Runs on settings load, on service connect, on every layout and on call success. Each run
     * builds a new participants adapter and a new chat adapter over the stored chat list.
     */
    private fun setupParticipantAndChatViews() {
        participantsListView = binding.participantsList
        participantsListView.layoutManager = LinearLayoutManager(this)

        // isHost is passed as a lambda so the adapter always reads the current role; myUUID is
        // passed as a value.
        participantsAdapter = ParticipantsAdapter(applicationContext, fm,  vm.directChatEnabled,  vm.myUUID, { vm.isHost} )
        participantsListView.adapter = participantsAdapter
        // Disabling item animations avoids animating rows on each notifyDataSetChanged.
        participantsListView.itemAnimator = null

        // Admit-all runs in lifecycleScope; a single admit calls unlockParticipant for that uuid.
        participantsAdapter.admitAll = { lifecycleScope.launch { admitAllParticipants(this@ConferenceActivity)} }
         participantsAdapter.admit = {uuid -> callService?.unlockParticipant(uuid) }
        // Rejecting disconnects the participant; a failed request shows the Pexip error dialog.
        participantsAdapter.reject = { uuid ->
            callService?.hostDisconnectParticipant(uuid) { isSuccess ->
                when(isSuccess){
                    true -> participantsAdapter.notifyItemRemoved(participantsAdapter.participantManager.size)
                    else -> openPexipApiErrorDialog(
                        getString(
                            R.string.pexip_event_error_dialog_message,
                            getString(R.string.pexip_event_diconnect_participant)
                        )
                    )
                }
            }
        }

        // Admit-all state lives in isAdmitAllActive, so it survives adapter rebuilds.
        participantsAdapter.setAdmitAllActive = {activated -> vm.isAdmitAllActive = activated}
        participantsAdapter.isAdmitAllActive = { vm.isAdmitAllActive }

        directChatViewModal.open.observe(this) {

            val pos = vm.participantManager.indexOf(it)

            // indexOf returns -1 for an unknown participant, and nothing is refreshed in that
            // case.
            if (pos > -1) {
                participantsAdapter.notifyItemChanged(pos)
            }
        }


        chatView = binding.chat

        chatView.layoutManager = LinearLayoutManager(this)
        // The adapter shares the vm.chatMessages list, so addChatMessage only has to notify it of
        // insertions.
        chatAdapter = ChatAdapter(vm.chatMessages)
        chatView.adapter = chatAdapter

        // The keyboard's send action sends the message and consumes the event; other actions fall
        // through.
        binding.chatEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendChatMessage()
                true
            } else {
                false
            }
        }

        binding.sendChatBtn.setOnClickListener {
            sendChatMessage()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun addChatMessage(chatMessage: ChatMessage) {
        // Runs on the main dispatcher, so callbacks from other threads can append safely to the
        // adapter's list.
        launch {
            vm.chatMessages.add(chatMessage)
            chatAdapter.notifyItemInserted(vm.chatMessages.size - 1)

            // In landscape with the panel closed, the message adds 1 to the missed count instead
            // of scrolling. A null missedChats value stays null.
            if (vm.inLandscape && !vm.sidePanelOpen) {
                vm.missedChats.value = vm.missedChats.value?.plus(1)
            } else {
                chatView.scrollToPosition(vm.chatMessages.size - 1)
            }
        }
    }

    private fun sendChatMessage() {
        val chatEditText = binding.chatEditText
        // Input is trimmed, so whitespace alone is never sent.
        val text = chatEditText.text.toString().trim()

        if (text.isNotEmpty()) {

            // The input is cleared only after the service confirms delivery; a failure keeps the
            // text and shows an error.
            callService?.sendMessage(text) { isSuccess ->
                when (isSuccess) {
                    true -> {
                        // Without a known myUUID the message is sent but not echoed locally, and
                        // the input is not cleared.
                        val myUUID = vm.myUUID ?: return@sendMessage
                        addChatMessage(ChatMessage(myUUID, "You", text))
                        chatEditText.announceForAccessibility(getString(R.string.chat_sent))
                        chatEditText.text.clear()
                    }

                    false -> {
                        openPexipApiErrorDialog(
                            getString(
                                R.string.pexip_event_error_dialog_message,
                                getString(R.string.pexip_event_send_chat)
                            )
                        )
                    }
                }
            }
        }
    }


    /**
     * The separator consumes every touch, which is why ClickableViewAccessibility is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun sidePanelSetup() {

        // The drag offset resets with each new layout.
        vm.sidePanelDraggableYDelta = 0

        binding.draggableSeparator?.setOnTouchListener { view, event ->
            val y = event.rawY.toInt()
            val sidePanel = binding.sidePanel

            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // On touch down, the offset between the finger and the separator's bottom
                    // margin is recorded, so the separator does not jump to the finger.
                    val lParams = view.layoutParams as RelativeLayout.LayoutParams
                    vm.sidePanelDraggableYDelta = y - lParams.bottomMargin
                }

                MotionEvent.ACTION_MOVE -> {
                    if (sidePanel != null) {

                        // With a panel top at 100 and bottom at 900, the separator follows only
                        // for y from 250 up to but not including 850. Moves outside that band are
                        // ignored.
                        val dragAreaLowBounds = y < sidePanel.bottom - 50
                        val dragAreaHighBounds = y >= sidePanel.top + 150

                        if (dragAreaLowBounds && dragAreaHighBounds) {
                            val lParams = view.layoutParams as RelativeLayout.LayoutParams

                            lParams.bottomMargin = y - vm.sidePanelDraggableYDelta
                            // The top margin mirrors the bottom margin with the opposite sign, so
                            // the separator's height stays the same while it moves.
                            lParams.topMargin = -(lParams.bottomMargin)

                            view.layoutParams = lParams
                            // A zero-duration animation applies the translation immediately.
                            view.animate()
                                .translationY((y - vm.sidePanelDraggableYDelta).toFloat())
                                .setDuration(0)
                        }
                    }
                }
            }

            binding.sidePanel?.invalidate()
            // Returning true keeps receiving the move events of the gesture.
            true
        }


        // Toggling the panel refreshes each control whose placement depends on sidePanelOpen.
        binding.hideShowSidePanelBtn?.setOnClickListener {
            vm.sidePanelOpen = !vm.sidePanelOpen
            updateSidePanel()
            updateSilentSignalButton(resources.configuration)
            updateChangeLayoutButton(resources.configuration)
            updateLiveCaptionLayout()
            updateStopShareButton()
        }
    }

    /**
     * The guest signal button is hidden for hosts, before the conference starts, and when signals
     * are disabled. Otherwise it is docked when the side panel is open or in portrait, and
     * undocked in landscape with the panel closed.
     */
    private fun updateSilentSignalButton(config: Configuration) {
        //update button layout
        when(vm.isHost || !vm.isStarted || !vm.signalEnabled) {
            true -> {
                binding.signalButtonLayout.visibility = View.GONE
                binding.signalButtonLayoutUndocked?.visibility = View.GONE
            }
            false -> {
                // Both placements re-attach the signal and info listeners to the variant now
                // visible.
                when (vm.sidePanelOpen || config.orientation == Configuration.ORIENTATION_PORTRAIT){
                    true -> {
                        binding.signalButtonLayout.visibility = View.VISIBLE
                        binding.signalButtonLayoutUndocked?.visibility = View.GONE
                        vm.isDocked = true
                        setSignalListener()
                        setInfoListener()
                    }
                    false -> {
                        binding.signalButtonLayout.visibility = View.GONE
                        binding.signalButtonLayoutUndocked?.visibility = View.VISIBLE
                        vm.isDocked = false
                        setSignalListener()
                        setInfoListener()
                    }
                }
            }
        }
    }

    /**
     * Handles updating the description of the more options mobile menu based on host or
     * guest status.
     */
    private fun updateMoreControlButtonDescription() {
        if(vm.isHost) {
            binding.callToolbar.moreControlBtn.contentDescription =
                resources.getString(R.string.open_host_controls_menu)

        } else {
            binding.callToolbar.moreControlBtn.contentDescription =
                resources.getString(R.string.open_guest_actions_menu)
        }
    }


    /**
     * Attaches an information button to the current version of the silent signal button to launch
     * a dialog providing information on how to use the silent signal button.
     */
    private fun setInfoListener() {

        if(vm.isDocked) {
            binding.silentSignalGuest?.infoBtn?.setOnClickListener {
                showSignalInfoDialog()
            }
        } else {
            binding.silentSignalGuestUndocked?.infoBtn?.setOnClickListener {
                showSignalInfoDialog()
            }
        }
    }

    /**
     * Determines which setup to use depending on if TalkBack is enabled on the guest device
     * and then attaches the appropriate listener to the button.
     */
    private fun setSignalListener() {

        when(vm.isAccessibilityEnabled) {
            true -> {
                setTalkBackClickListener()
            }
            false -> {
                setPressAndHoldListener()
            }
        }

    }

    /**
     * Attaches TalkBack variant of a single click listener to the proxy button view layered
     * over the pressable silent signal button for better accessibility.
     */
    private fun setTalkBackClickListener() {
        // Clears the press-and-hold touch listeners from both button variants before
        // attaching the click listener to the current one.

        val binding = if(vm.isDocked){
            // Shadows the activity's binding; the code below uses this.binding for the activity
            // and binding for the chosen variant.
            this.binding.silentSignalGuest
        } else {
            this.binding.silentSignalGuestUndocked
        }


        this.binding.silentSignalGuest.silentSignalButtonArea.setOnTouchListener(null)

        this.binding.silentSignalGuestUndocked?.silentSignalButtonArea?.setOnTouchListener(null)

        // The undocked variant may be missing from the layout, in which case no listener is
        // attached.
        binding?.silentSignalButtonArea?.setOnClickListener {
            // A single tap toggles the signal, instead of the one-second hold used when
            // accessibility is off.
            launch { toggleGuestSignal() }

        }
    }

    private val permissionRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { isGranted ->
        val denialMessage = "Permission to access %s is required to use Conference"

        fun popToastAndFinish(needed: String) {
            Toast.makeText(this, String.format(denialMessage, needed), Toast.LENGTH_LONG).show()
            finish()
        }

        fun popToastPermissionGranted(granted: String) {
            Toast.makeText(this,
                String.format("%s permission granted", granted), Toast.LENGTH_SHORT).show()
        }

        when {
            isGranted.containsKey(Manifest.permission.CAMERA) -> {
                when {
                    isGranted[Manifest.permission.CAMERA] == true -> popToastPermissionGranted("Camera")

                    else -> popToastAndFinish("Camera")
                }
            }

            isGranted.containsKey(Manifest.permission.RECORD_AUDIO) -> {
                when {
                    isGranted[Manifest.permission.RECORD_AUDIO] == true ->
                        popToastPermissionGranted("Record Audio")

                    else -> popToastAndFinish("Record Audio")
                }
            }

            isGranted.containsKey(Manifest.permission.POST_NOTIFICATIONS) -> {
                when {
                    isGranted[Manifest.permission.POST_NOTIFICATIONS] == true ->
                        popToastPermissionGranted("Notifications")
                }
            }
        }
    }

    /**
     * Cancelled in onDestroy, which stops all coroutines started with this class's launch.
     */
    private var job = Job()
    /**
     * Dispatchers.Main makes each bare launch in this class run on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Kept so the toast can be cancelled when connectivity returns.
     */
    private var netWorkLossToast: Toast? = null
    /**
     * Records the last headset state, so an unplug is reported only on the change from plugged.
     */
    private var isWiredMicrophoneDisconnected = false
    /**
     * Limits network-loss toasts to one per outage.
     */
    private var isWifiLostToastDisplayed: Boolean = false

    /**
     * Registered in onStart for both connectivity changes and headset plug events.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleIntents(intent)
        }
    }

    /**
     * Network loss shows one toast until the network is back, which cancels it. Unplugging a wired
     * headset tells the user once; the state already current at registration is not announced.
     */
    private fun handleIntents(intent: Intent) {
        when (intent.action) {
            ConnectivityManager.CONNECTIVITY_ACTION -> {
                // EXTRA_NO_CONNECTIVITY true means the device has no network at all.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    if (!isWifiLostToastDisplayed) {
                        netWorkLossToast = Toast.makeText(this, "Network connection lost", Toast.LENGTH_LONG)
                        netWorkLossToast?.show()
                        isWifiLostToastDisplayed = true
                    }
                } else {
                    // Any broadcast reporting connectivity cancels the toast and allows a new one
                    // at the next outage.
                    netWorkLossToast?.cancel()
                    isWifiLostToastDisplayed = false
                }
            }
            Intent.ACTION_HEADSET_PLUG -> {
                // A state extra of 0 means unplugged; a missing extra is treated as 0.
                val unplugged = intent.getIntExtra("state", 0) == 0
                // Plugging in and then unplugging shows one toast. A second unplug broadcast in a
                // row does not, because the flag is already true.
                if (unplugged && !isWiredMicrophoneDisconnected && !receiver.isInitialStickyBroadcast) {
                    showToast("Wired headset disconnected")
                }
                // Updated for every headset broadcast, including the sticky one delivered at
                // registration.
                isWiredMicrophoneDisconnected = unplugged
            }
        }
    }

    /**
     * Used when accessibility is off. The signal needs a hold of PRESS_AND_HOLD_THRESHOLD_MILLIS,
     * which is 1000 ms.
     */
    private fun setPressAndHoldListener() {
        // The variant is chosen from isDocked, which updateSilentSignalButton sets before calling
        // here.
        val silentSignalGuestBinding = if (vm.isDocked) {
            binding.silentSignalGuest
        } else {
            binding.silentSignalGuestUndocked
        }

        // Remove old click listeners if present
        binding.silentSignalGuest.silentSignalButtonArea.setOnClickListener(null)

        binding.silentSignalGuestUndocked?.silentSignalButtonArea?.setOnClickListener(null)

        // Each installation has its own job variable, which the touch listener below captures.
        var pressAndHoldJob: Job? = null

        silentSignalGuestBinding?.silentSignalButtonArea?.setOnTouchListener { view, event ->
            when (event.action and MotionEvent.ACTION_MASK){
                MotionEvent.ACTION_DOWN -> {
                    // The pressed state gives visual feedback during the hold.
                    view.isPressed = true
                    pressAndHoldJob = launch {
                        // The signal is sent (or cleared) only if the finger stays down for the
                        // full threshold, because ACTION_UP cancels this job before it runs.
                        delay(PRESS_AND_HOLD_THRESHOLD_MILLIS)
                        holdGuestSignal()
                    }
                }
                // Lifting before 1000 ms cancels the pending job. Lifting after it has run finds
                // the job inactive and does nothing.
                MotionEvent.ACTION_UP -> {
                    view.isPressed = false
                    pressAndHoldJob?.apply {
                        if (isActive) {
                            cancel()
                        }
                    }
                }
            }

            // The listener consumes the whole gesture, so no click is produced.
            true
        }
    }

    /**
     * Sends false for this participant; on success it shows the deactivation alert and clears
     * isGuestSignalSent.
     */
    internal fun enableGuestSignal() {
        vm.guestSendSilentSignal(CallService.participantUuid, false) { success ->
            if (success) {
                showSignalDeactivated()
                vm.isGuestSignalSent = false
            } else {
                showSignalNetworkErrorAlert()
            }
        }
    }

    /**
     * Sends true for this participant; on success it shows the sent alert and sets
     * isGuestSignalSent.
     */
    internal fun disableGuestSignal() {
        vm.guestSendSilentSignal(CallService.participantUuid, true) { success ->
            if (success) {
                showSignalSentAlert()
                vm.isGuestSignalSent = true
            } else {
                showSignalNetworkErrorAlert()
            }
        }
    }

    private fun showSignalInfoDialog() {
        launch(Dispatchers.Main) {
            // Shown under the class TAG through supportFragmentManager, not through fm.
            SilentSignalInfoDialog().show(supportFragmentManager, TAG)
        }
    }

    /**
     * Status alerts are posted to the main dispatcher, so the network callbacks above can call
     * this from any thread.
     */
    private fun showAlert(title: String, body: String) {
        launch(Dispatchers.Main) {
            SilentSignalStatusAlert(
                alertTitle = title,
                alertBody = body
            ).show(
                supportFragmentManager,
                TAG
            )
        }
    }

    private fun showSignalSentAlert() = showAlert(
        title = getString(R.string.guest_activation_alert_title),
        body = getString(R.string.guest_activation_alert_body),
    )

    private fun showSignalDeactivated() = showAlert(
        title = getString(R.string.guest_deactivation_alert_title),
        body = getString(R.string.guest_deactivation_alert_body),
        )

    /**
     * The network-error text is fixed rather than taken from string resources.
     */
    private fun showSignalNetworkErrorAlert() = showAlert(
        title = "Network Error",
        body = "Failed to send.",
    )

    private fun updateSidePanel() {
        val hideShowSidePanelBtn = binding.hideShowSidePanelBtn
        val sidePanel = binding.sidePanel

        // An open panel is shown with a fade-in. During a rotation a closed panel is hidden at
        // once and its icons reset; after a user toggle it slides out with animation.
        if (vm.sidePanelOpen) {
            showSidePanel(sidePanel, hideShowSidePanelBtn, activity = this)
        } else {
            // Icon setup is posted to the main dispatcher, so it runs after the layout finishes
            // rebuilding.
            if (vm.orientationUpdating) {
                hideSidePanel(sidePanel, hideShowSidePanelBtn, activity = this)
                launch(Dispatchers.Main) {
                    /**
                     * Initialize raised hand and missed chats
                     */
                    initRaisedHandAndMissedChats()
                }
            } else if(!vm.orientationUpdating) {
                hideSidePanelWithAnimation(hideShowSidePanelBtn, activity = this, sidePanel)
            }
        }
    }

    /*
      * Update the stop share button, anything to do with the stop share button goes here.
     */
    private fun updateStopShareButton() {
        // Guests never see the stop-share button; for hosts it is visible only while presenting.
        if (!vm.isHost) {
            binding.stopShareBtn.visibility = View.INVISIBLE
            return
        }

        if (vm.isPresenting)
            binding.stopShareBtn.visibility = View.VISIBLE
        else
            binding.stopShareBtn.visibility = View.INVISIBLE

        // The cast requires the button to sit in a ConstraintLayout.
        val constraintLayoutParams =
            binding.stopShareBtn.layoutParams as
                    ConstraintLayout.LayoutParams
        // On a phone in landscape with the panel open, compact values are used: a top margin of 16
        // px, a right margin of 5 px and padding of 2 px by 10 px.
        if (vm.inLandscape && vm.sidePanelOpen && !isTablet()) {
            constraintLayoutParams.topMargin = 16   // in pixels
            constraintLayoutParams.rightMargin = 5
            binding.stopShareBtn.setPadding(2,10,2,10)
        } else {
            // Otherwise the baseline stored in loadLayoutBasedOnOrientation is restored.
            constraintLayoutParams.topMargin = vm.stopShareBtnTopMargin
            constraintLayoutParams.rightMargin = vm.stopShareBtnRightMargin
            binding.stopShareBtn.setPadding(
                vm.stopShareBtnPadding,
                vm.stopShareBtnPadding,
                vm.stopShareBtnPadding,
                vm.stopShareBtnPadding)
        }
        binding.stopShareBtn.layoutParams = constraintLayoutParams
    }

    /**
     * True when any participant has an unread direct message or a new group message has arrived.
     */
    private fun hasNewMessages() : Boolean {
        return vm.participantManager.hasUnreadMessage() || vm.hasNewGroupChatMessage
    }

    /**
     * In the shown code, chat counts as closed only in landscape with the side panel closed.
     */
    private fun isChatClosed() : Boolean {
        return (vm.inLandscape && !vm.sidePanelOpen)
    }

    /**
     * The icon needs both new messages and a closed chat.
     */
    private fun shouldShowChatNotificationIcon() : Boolean {
        return hasNewMessages() && isChatClosed()
    }

    private fun showChatNotificationIcon() {
        binding.missedChatsIcon?.visibility = View.VISIBLE
    }

    /**
     * Clears both message flags and the missed count, and hides the icon.
     */
    private fun resetChatNotificationIcon() {
        vm.hasNewGroupChatMessage = false
        vm.hasNewDirectChatMessage = false
        vm.missedChats.value = 0
        binding.missedChatsIcon?.visibility = View.GONE
    }

    /**
     * Flags are updated only while the chat is closed; the icon is then shown if the flags allow
     * it.
     */
    private fun onChatMessageReceived(isDirect: Boolean, uuid: String) {
        if (isChatClosed()) {
            if (isDirect) {
                val activeUserUuuid = directChatViewModal.activeUser
                // A direct message flags as new only when it is not from the peer in the open chat
                // and that peer now has more than one message. A first message, count 1, stays
                // unflagged because it opens a dialog.
                this.vm.hasNewDirectChatMessage = (
                        !(activeUserUuuid != null && activeUserUuuid == uuid) &&
                                (directChatViewModal.getMessages(uuid)?.size ?: 0) > 1)
            } else {
                vm.hasNewGroupChatMessage = true
            }
        }

        // The icon is only ever shown here; resetChatNotificationIcon hides it.
        if (shouldShowChatNotificationIcon()) {
            showChatNotificationIcon()
        }
    }

    /**
     * Hide the raised hand icons and reset the chat notification icon
     */
    internal fun resetRaisedHandAndMissedChats() {
        // Called when the side panel finishes opening, and in portrait layouts.
        this.binding.mainRaisedHandIcon?.visibility = View.GONE
        this.binding.mainRaisedHandOnlyIcon?.visibility = View.GONE
        this.resetChatNotificationIcon()
    }

    /**
     * Initialize the raised hand and missed chats icons
     */
    internal fun initRaisedHandAndMissedChats() {
        // Missed chats start at 0 and the combined icon is hidden; only the raised-hand icon may
        // show, if any hand is up.
        this.binding.missedChatsIcon?.visibility = View.GONE
        this.vm.missedChats.value = 0
        this.binding.mainRaisedHandIcon?.visibility = View.GONE
        if (this.vm.participantsWithHandRaised.count() > 0) {
            this.binding.mainRaisedHandOnlyIcon?.visibility = View.VISIBLE // To show raised hand
        } else {
            this.binding.mainRaisedHandOnlyIcon?.visibility = View.GONE
        }
    }

    /**
     * Observe the count of missing chats and raised hands and show scaffolding in real time
     */
    private fun observeRaisedHandAndMissingChats() {
        // The first branch covers portrait or an open panel, where nothing changes.
        this.vm.handRaisedLiveFlag.observe(this) { handRaisedFlag ->
            when {
                !this@ConferenceActivity.vm.inLandscape || this@ConferenceActivity.vm.sidePanelOpen -> {
                    // Do not change anything, these icons should not be displayed
                }
                this@ConferenceActivity.vm.inLandscape && !this@ConferenceActivity.vm.sidePanelOpen -> {
                    if (handRaisedFlag) {
                        // With a hand raised, the combined icon is shown when there are missed
                        // chats and the hand-only icon otherwise. missedChats must hold a value
                        // here, or !! throws.
                        if (this@ConferenceActivity.vm.missedChats.value!! > 0) {
                            this.binding.mainRaisedHandIcon?.visibility = View.VISIBLE
                            this.binding.mainRaisedHandOnlyIcon?.visibility = View.GONE
                        } else {
                            this.binding.mainRaisedHandOnlyIcon?.visibility = View.VISIBLE
                            this.binding.mainRaisedHandIcon?.visibility = View.GONE
                        }
                    } else {
                        this.binding.mainRaisedHandIcon?.visibility = View.GONE
                        this.binding.mainRaisedHandOnlyIcon?.visibility = View.GONE
                    }
                }
            }
        }
    }


    /**
     * Places the SD presentation image in its layout at half opacity and makes a tap swap it with
     * the remote video.
     */
    fun setupPresentationView() {
        presentationView.run {
            alpha = 0.5f

            // The layout becomes reachable by accessibility services while a presentation is
            // shown; removePresentationView turns that off again.
            binding.presentationViewLayout.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES

            // The view is detached from its previous layout first, since a view can have only one
            // parent.
            if (parent != null) {
                (parent as ViewGroup).removeView(this)
            }
            binding.presentationViewLayout.addView(this)
            binding.presentationViewLayout.setOnClickListener {
                vm.isPresentationViewSwapped = !vm.isPresentationViewSwapped
                swapPresentationAndRemoteViews()
                binding.presentationViewLayout.announceForAccessibility(
                    getString(R.string.presentation_views_swapped)
                )
            }

            (layoutParams as LinearLayout.LayoutParams)
                .apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                    // Inside apply, layoutParams and scaleType resolve to presentationView through
                    // the outer run.
                    layoutParams = this
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
        }
    }

    /**
     * Empties the presentation layout, stops taps from swapping views, announces the end and hides
     * the layout from accessibility services.
     */
    private fun removePresentationView() {
        binding.presentationViewLayout.removeAllViews()
        binding.presentationViewLayout.setOnClickListener(null)
        binding.presentationViewLayout.announceForAccessibility(
            getString(R.string.presentation_ended)
        )
        binding.presentationViewLayout.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Empties both layouts, so the swap can re-add views without parent conflicts.
     */
    private fun resetPresentationAndRemoteViews() {
        binding.presentationViewLayout.removeAllViews()
        binding.remoteViewLayout.removeAllViews()
    }

    private fun swapPresentationAndRemoteViews() {
        resetPresentationAndRemoteViews()
        // The dimension ratio is set before views are re-added, so they are measured with the new
        // ratio.
        setRemoteViewLayoutDimensionRatio()

        // Swapped puts the zoomable presentation in the main layout and the remote video in the
        // small one; unswapped reverses this and restores the 0.5 alpha of the small presentation.
        if (vm.isPresentationViewSwapped) {
            binding.remoteViewLayout.addView(presentationZoomView)
            presentationZoomView.fillLayout()
            presentationZoomView.fitToScreen()
            binding.presentationViewLayout.addView(remoteView)
        } else {
            presentationView.alpha = 0.5f
            binding.remoteViewLayout.addView(remoteView)
            binding.presentationViewLayout.addView(presentationView)
        }

        // Reset the localView so the localView is always on top
        binding.localViewLayout.run {
            removeView(localView)
            addView(localView)
        }
    }

    private fun setRemoteViewLayoutDimensionRatio() {
        (binding.remoteViewLayout.layoutParams as ConstraintLayout.LayoutParams)
            .apply {
                // In landscape while swapped the ratio is removed, so the zoom view can fill the
                // space; otherwise the main layout stays at 16:9.
                dimensionRatio =
                    if (vm.inLandscape && vm.isPresentationViewSwapped) {
                        null
                    } else {
                        "16:9"
                    }
                binding.remoteViewLayout.layoutParams = this
            }
        // requestLayout makes the new ratio take effect.
        binding.remoteViewLayout.requestLayout()
    }

    /**
     * Tracks whether phoneCallMonitor is registered, so stopping never unregisters it when it was
     * never registered.
     */
    private var listeningForPhonecalls = false
    private fun listenForPhonecalls(listen: Boolean) {
        if (listen) {
            // Registers for phone state broadcasts; READ_PHONE_STATE, in the permissions list, is
            // needed to receive them.
            IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED).also {
                registerReceiver(phoneCallMonitor, it)
            }
        } else if (listeningForPhonecalls) {
            // unregisterReceiver throws for a receiver that is not registered
            unregisterReceiver(phoneCallMonitor)
        }
        // Set after registering or unregistering, so the flag reflects the last request.
        listeningForPhonecalls = listen
    }

    private fun setVACaresListener() {
        // Does nothing when silent signals are disabled for this conference.
        if (vm.signalEnabled) {

            // VA.CARES button
            //
            // Clicking on the VA.CARES logo shows the silent signal dialog.
            val bundle = Bundle().apply {
                putString(
                    getString(R.string.ecrc_number_key),
                    vm.ecrcNumber
                )
            }

            // Tapping the host alert opens the silent-signal dialog with the stored ecrc number.
            binding.vaCaresHostAlert.setOnClickListener {
                SilentSignalDialog().apply {
                    arguments = bundle
                    show(fm, SILENT_SIGNAL_FRAGMENT_TAG)
                }
            }

            // Handle polling for silent signals from the server. The VA.CARES logo is shown
            // while a silent signal is active.

            // Show the current state
            binding.vaCaresHostAlert.visibility =
                if (vm.isSilentSignalActive) View.VISIBLE else View.INVISIBLE

            // Start polling only if it has not been started yet, to avoid getting 2 instances.
            if (!vm.pullSilentSignalStarted) {
                // Passed as a lambda, so each poll reads the current connection state.
                val isConnected = {
                    CallService.isConnected
                }
                // The flow is turned into LiveData on the main dispatcher and observed with this
                // activity's lifecycle.
                vm.pullSilentSignals(
                    CallService.participantUuid,
                    vm.signalInterval,
                    isConnected
                )
                    .asLiveData(context = Dispatchers.Main)
                    .observe(this) {
                        // A failed poll (null) leaves the logo and the signals as they are.
                        if (it == null) return@observe
                        // The logo follows whether any signal in the latest poll is active, and
                        // the change is then checked by verifySilentSignals.
                        binding.vaCaresHostAlert.visibility =
                            if (isSilentSignalsActive(it)) View.VISIBLE else View.INVISIBLE
                        // An empty callback is passed, since polling has no follow-up work.
                        verifySilentSignals(it) {}
                    }
                // Set once, so later layouts and role changes reuse the existing poll instead of
                // starting a second one.
                vm.pullSilentSignalStarted = true
            }
        }
    }

    /**
     * Sets the active flag, shows the host alert logo and announces the received signal.
     */
    private fun activateHostSignalLogo() {
        vm.isSilentSignalActive = true

        binding.vaCaresHostAlert.isVisible = true
        binding.vaCaresHostAlert.announceForAccessibility(
            getString(R.string.silent_signal_received)
        )
    }

    /**
     * The announcement runs before the logo is hidden.
     */
    private fun deactivateHostSignalLogo() {
        vm.isSilentSignalActive = false

        binding.vaCaresHostAlert.announceForAccessibility(
            getString(R.string.silent_signal_deactivated)
        )
        binding.vaCaresHostAlert.isVisible = false
    }

    private fun showHostSignalActivationModal() {
        SilentSignalDialog().show(
            fm,
            SILENT_SIGNAL_FRAGMENT_TAG
        )
    }

    private fun showHostSignalDeactivationModal() {
        SilentSignalDismissDialog().show(
            fm,
            SILENT_SIGNAL_DISMISS_FRAGMENT_TAG
        )
    }

    fun verifySilentSignals(silentSignals: List<SilentSignal>, callback: () -> Unit) {
        // The update compares the new list with the previous state and reports whether signals are
        // active, whether any were activated and whether any were deactivated.
        val silentSignalsChange = vm.silentSignalHost.update(silentSignals)

        // See whether the silent signal state has changed. That would indicate
        // the UI should be changed.
        if (silentSignalsChange.isActive != vm.isSilentSignalActive) {
            // The logo changes only when the active state differs from the stored one.
            if (silentSignalsChange.isActive) {
                activateHostSignalLogo()
            } else {
                deactivateHostSignalLogo()
            }
        }

        // See whether a silent signal was activated or deactivated, and show the
        // matching modal.
        if (silentSignalsChange.hasActivation) {
            // An activation and a deactivation in the same poll open both modals.
            showHostSignalActivationModal()
        }

        if (silentSignalsChange.hasDeactivation) {
            showHostSignalDeactivationModal()
        }

        // Participant signal flags are refreshed only when something changed.
        if (silentSignalsChange.hasActivation || silentSignalsChange.hasDeactivation) {
            for (silentSignal in silentSignals) {
                vm.participantManager.updateSilentSignal(silentSignal)
            }
        }

        // If the user must decide whether to participate in the silent signal,
        // simply do not do anything and wait for the user to make a selection.
        // The call back contains work that must to be done, but should not be
        // done while the user must make a selection.

        if (!silentSignalsChange.hasActivation) {
            // For example, with one new activation the callback is held back; with only
            // deactivations or no changes it runs right away.
            callback()
        }
    }

    /**
     * Returns true if any active silent signals exist.
     *
     * @param silentSignals The list of silent signals to examine.
     * @return True if at least one silent signal is active.  False otherwise.
     */
    private fun isSilentSignalsActive(silentSignals: List<SilentSignal>): Boolean {
        // Any single active entry is enough; an empty list gives false.
        return silentSignals.any {
            it.silentSignal
        }
    }

    /**
     * Shows the disconnect background for 500 ms, then fetches the signals once. A null result
     * runs the callback directly; otherwise verifySilentSignals decides whether it runs.
     */
    fun onDisconnectAll(callback: () -> Unit) {
        // Show the disconnect background while waiting 500ms to check for a silent signal stop
        binding.disconnectBg.isVisible = true
        launch {
            delay(500)
            val silentSignals =
                vm.retrieveSilentSignals(CallService.participantUuid)
            // The background is hidden before checking, so a signal modal is not covered.
            binding.disconnectBg.isVisible = false
            silentSignals?.let {
                verifySilentSignals(it, callback)
            } ?: callback()
        }
    }

    /**
     * For hosts, the remote layout is described to accessibility services only while
     * participantManager has one entry or fewer.
     */
    private fun checkNumberOfParticipantsForAccessibility() {
        if (vm.isHost) {
            binding.remoteViewLayout.apply {
                if (vm.participantManager.size > 1) {
                    contentDescription = null
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                } else {
                    contentDescription = getString(R.string.no_participants_accessibility)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                }
            }
        }
    }

    /**
     * final picks the last-chance dialog and its tag; otherwise the first dialog, whose callback
     * opens the system prompt.
     */
    private fun openMustEnableCameraMicrophoneDialog(final: Boolean, callback: () -> Unit) {
        GenericDialog().apply {
            callbacks = MustEnableCameraMicrophoneDialogCallbacks(callback)
            if (final) {
                isMustEnableCameraMicrophoneFinalDialog = true
                show(supportFragmentManager, TAG_MUST_ENABLE_CAMERA_MICROPHONE_FINAL_DIALOG)
            } else {
                isMustEnableCameraMicrophoneDialog = true
                show(supportFragmentManager, TAG_MUST_ENABLE_CAMERA_MICROPHONE_DIALOG)
            }
        }
    }

    fun onLayout(layout: String) {
        // The configured rule decides whether this layout name hides the self view. The button is
        // refreshed only when the state actually changes.
        if (vm.configService.hideSelfView(layout)) {
            if (!vm.selfViewHidden) {
                vm.selfViewHidden = true
                updateHideShowSelfViewBtn()
            }
        } else {
            if (vm.selfViewHidden) {
                vm.selfViewHidden = false
                updateHideShowSelfViewBtn()
            }
        }
    }

    /**
     * Derives the host from the conference extra; a missing extra is passed on as the text "null".
     */
    private fun getHost(): String {
        return CallService.getHost(
            intent.getStringExtra(
                getString(R.string.vmr_history_conference_key)
            ).toString()
        )
    }

    /**
     * Display an error dialog for a Pexip API error.
     * @param eventMessage The message to display on the modal.
     */
    fun openPexipApiErrorDialog(eventMessage: String) {
        // Shown under the shared conference error tag; it has no callbacks, so closing it only
        // dismisses it.
        GenericDialog().apply {
            title = getString(R.string.pexip_event_error_dialog_title)
            content = eventMessage
            positiveButton = getString(R.string.pexip_event_error_dialog_ok)
        }.show(fm, CONFERENCE_ERROR_DIALOG_FRAGMENT_TAG)
    }

    /**
     * Held so onDestroy and monitorAccessibility can remove the exact listener that was added.
     */
    private var accessibilityListener: AccessibilityManager.AccessibilityStateChangeListener? = null

    /**
     * Reads the current accessibility state, applies it, then keeps listening. Any earlier
     * listener is removed first, so only one stays attached.
     */
    private fun monitorAccessibility() {
        val am = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager

        // When accessibility is on, the toolbar is never faded and the signal button uses a single
        // tap.
        vm.isAccessibilityEnabled = am.isEnabled

        showMissingButtons()

        val accessibilityStateChangeListener =
            AccessibilityManager.AccessibilityStateChangeListener { enabled ->
                vm.isAccessibilityEnabled = enabled
                setSignalListener()
                showMissingButtons()
            }
        accessibilityListener?.let { am.removeAccessibilityStateChangeListener(it) }
        accessibilityListener = accessibilityStateChangeListener
        am.addAccessibilityStateChangeListener(accessibilityStateChangeListener)
    }

    /**
     * Has an effect only in landscape: the toolbar is shown while accessibility is on and faded
     * out otherwise.
     */
    private fun showMissingButtons() {
        if (vm.inLandscape) {
            if (vm.isAccessibilityEnabled) {
                animateShowConferenceBar()
            } else {
                animateHideConferenceBar()
            }
        }
    }

    companion object {
        const val TAG = "ConferenceActivity"
        /**
         * Consecutive failed ICE restarts allowed before the call is treated as interrupted.
         */
        const val MAX_CALL_FAILED_RECONNECT = 5
        const val FRAGMENT_TAG = "VersionAwarenessFragment"
        /**
         * The hold time in milliseconds before a press on the guest signal button takes effect.
         */
        private const val PRESS_AND_HOLD_THRESHOLD_MILLIS = 1000L
        private const val CONFERENCE_ERROR_DIALOG_FRAGMENT_TAG = "ConferenceErrorDialog"
        private const val SILENT_SIGNAL_FRAGMENT_TAG = "SilentSignalDialog"
        private const val SILENT_SIGNAL_DISMISS_FRAGMENT_TAG = "SilentSignalDismissDialog"

        private const val TAG_MUST_ENABLE_CAMERA_MICROPHONE_DIALOG =
            "MustEnableCameraMicrophoneDialog"

        private const val TAG_MUST_ENABLE_CAMERA_MICROPHONE_FINAL_DIALOG =
            "MustEnableCameraMicrophoneFinalDialog"
    }
}

/**
 * Hides the panel without animation and switches the button to its show icon and description; used
 * during rotations and at the end of the slide-out.
 */
fun hideSidePanel(
    sidePanel: RelativeLayout?,
    hideShowSidePanelBtn: ImageView?,
    activity: ConferenceActivity
) {
    sidePanel?.visibility = View.GONE
    hideShowSidePanelBtn?.setImageResource(R.drawable.ic_baseline_arrow_forward_ios_24)
    hideShowSidePanelBtn?.contentDescription = activity.getString(R.string.show_side_panel)
}

/**
 * The panel starts fully transparent at translation 0 and fades to full opacity; when the fade
 * ends, the raised-hand and missed-chat icons are reset.
 */
private fun showSidePanel(sidePanel: RelativeLayout?, hideShowSidePanelBtn: ImageView?, activity: ConferenceActivity) {
    sidePanel?.visibility = View.VISIBLE
    sidePanel?.alpha = 0f
    hideShowSidePanelBtn?.setImageResource(R.drawable.ic_baseline_arrow_back_ios_24)
    hideShowSidePanelBtn?.contentDescription = activity.getString(R.string.hide_side_panel)
    sidePanel?.animate()?.apply {
        translationX(0f)
        alpha(1f)
        setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                activity.resetRaisedHandAndMissedChats()
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
    }
}

/**
 * Slides the panel left by its own width while fading it out; only when the animation ends is it
 * hidden and are the icons initialized.
 */
private fun hideSidePanelWithAnimation(
    hideShowSidePanelBtn: ImageView?,
    activity: ConferenceActivity,
    sidePanel: RelativeLayout?
) {
    hideShowSidePanelBtn?.announceForAccessibility(activity.getString(R.string.side_panel_hidden))
    /**
     * animate the side panel, when possible
     */
    sidePanel?.animate()?.apply {
        // The panel's current width sets the slide distance, so it moves fully off its own edge.
        translationX(-sidePanel.width.toFloat())
        alpha(0f)
        setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                hideSidePanel(sidePanel, hideShowSidePanelBtn, activity)
                // Runs after hideSidePanel, so the icons appear once the panel is gone.
                activity.initRaisedHandAndMissedChats()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })
    }
}
