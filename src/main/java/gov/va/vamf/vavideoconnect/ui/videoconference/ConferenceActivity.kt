package gov.va.vamf.vavideoconnect.ui.videoconference

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.twilio.audioswitch.AudioSwitch
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.databinding.ActivityConferenceBinding
import gov.va.vamf.vavideoconnect.services.api.vsis.ParticipantChangeListener
import gov.va.vamf.vavideoconnect.services.videoconference.CCHistoryAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.ChatAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.ParticipantsAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.ZoomImageView
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothManager
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothStateReceiver
import gov.va.vamf.vavideoconnect.ui.directchat.DirectChatViewModel
import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity
import gov.va.vamf.vavideoconnect.ui.versionawareness.VersionAwarenessViewModel
import gov.va.vamf.vavideoconnect.utils.ViewScale
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.webrtc.SurfaceViewRenderer

@AndroidEntryPoint
class ConferenceActivity : VVCBaseActivity(),
    CallServiceCallBacks, CoroutineScope by MainScope() {

    private val fm = supportFragmentManager

    private val directChatViewModal: DirectChatViewModel by viewModels()

    private val versionAwarenessViewModel: VersionAwarenessViewModel by viewModels()

    @Inject
    lateinit var audioSwitch: AudioSwitch

    @Inject
    lateinit var bluetoothManager: BluetoothManager

    @Inject
    lateinit var bluetoothStateReceiver: BluetoothStateReceiver

    @Inject
    lateinit var participantChangeListener: ParticipantChangeListener

    lateinit var binding: ActivityConferenceBinding

    private var callServiceConnection: ServiceConnection? = null
    private var clearCallServiceConnection: ServiceConnection? = null
    private var clearCallServiceBinded = false
    private var serviceBinded = false
    private var chatAdapter: ChatAdapter? = null
    private var chatView: RecyclerView? = null
    private var participantsListView: RecyclerView? = null
    private var presentationView: ImageView? = null
    private var presentationZoomView: ZoomImageView? = null
    private var hdPresentationView: SurfaceViewRenderer? = null
    private var remoteView: SurfaceViewRenderer? = null
    private var localView: SurfaceViewRenderer? = null
    private var isReceiverRegistered = false
    private var hasPermission = false
    private var isAlertShown = false
    private var isCallEnded = false
    private var numCallFailedReconnect = 0
    private var waitingRoomDialog: WaitingRoom? = null
    lateinit var ccHistoryView: RecyclerView
    lateinit var participantsAdapter: ParticipantsAdapter
    lateinit var ccHistoryAdapter: CCHistoryAdapter

    var callService: CallService? = null

    val vm: ConferenceActivityViewModel by viewModels()

    var bluetoothMediaOverriden = false

    var bluetoothDelegate: ConferenceBluetoothDelegate? = null

    private val disconnectLock = Any()

    var bluetoothMediaConnectionCount: MutableMap<String, Int> = HashMap()

    val MAX_BLUETOOTH_MEDIA_CONNECTIONS = 15

    override val permissions: Array<String> = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.CAMERA,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE
    )

    private val blueToothPermissions = mutableListOf<String>().apply {
        add(Manifest.permission.BLUETOOTH_ADMIN)
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.BLUETOOTH_SCAN)
    }.toTypedArray()

    // Leaves the conference as soon as a phone call is picked up
    private val phoneCallMonitor = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Only the off-hook state ends the conference. Ringing and idle states are ignored.
            if (intent.getStringExtra("state") == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                disconnectFromConference()
                openDisconnectedDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermission()

        ViewScale.initViewScale(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var granted = true

        for (result in grantResults) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any negative entry means at
            // least one permission was refused.
            if (result < 0) {
                granted = false
            }
        }

        if (granted) {
            setup()
        } else {
            openMustEnableCameraMicrophoneDialog(true) {
                isCallEnded = true
                // Persisting the final flag makes later launches skip the system prompt and show
                // only the dialog that leaves the call.
                vm.configService.setRequestPermissionFinal(true)
                returnToMainActivity()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Android 14 and later take an explicit export flag when a receiver is registered at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(bluetoothStateReceiver, intentFilter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(bluetoothStateReceiver, intentFilter)
        }
        // The flag lets onStop unregister only when registered, since unregisterReceiver throws
        // IllegalArgumentException for an unknown receiver.
        isReceiverRegistered = true
    }

    override fun onStop() {
        super.onStop()
        unregisterBluetoothReceiver()
    }

    private fun unregisterBluetoothReceiver() {
        if (isReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver)
            isReceiverRegistered = false
        }
    }

    private fun requestPermission() {
        if (hasPermissions(this)) {
            setup()
        } else {
            isCallEnded = true
            // The system prompt is offered only while the final flag is unset. After that, the
            // dialog can only send the user back to the main activity.
            if (!vm.configService.isRequestPermissionFinal()) {
                openMustEnableCameraMicrophoneDialog(false) {
                    ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        1
                    )
                }
            } else {
                openMustEnableCameraMicrophoneDialog(true) {
                    vm.configService.setRequestPermissionFinal(true)
                    returnToMainActivity()
                }
            }
        }
    }

    private fun setup() {
        hasPermission = true

        vm.loadConsulVars(host) {
            // Participant and chat views are wired here only when the call service already reports
            // a connection.
            if (CallService.isConnected()) {
                setVACaresListener()
                setupParticipantAndChatViews()
            }
            if (vm.versionAwarenessEnabled) {
                versionAwarenessViewModel.setCallbacks()
            }
        }

        // Keeps the display awake for the whole activity so the video call is not interrupted by
        // screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audioSwitch.start { audioDevices, preferredDevice ->
            // Once a device has connected too often, switch to another available device
            if (!bluetoothMediaOverriden && preferredDevice != null) {
                // Devices without a name are never counted, so they never trigger a switch.
                preferredDevice.name?.let { currentDeviceName ->
                    var bluetoothConnectionCount = bluetoothMediaConnectionCount[currentDeviceName] ?: 0
                    if (bluetoothConnectionCount >= MAX_BLUETOOTH_MEDIA_CONNECTIONS) {
                        val alternateDevice =
                            audioDevices.firstOrNull { it.name != currentDeviceName }
                        if (alternateDevice != null) {
                            audioSwitch.selectDevice(alternateDevice)
                        }
                    }
                    // The count is read before this increment, so with a limit of 15 the switch
                    // first happens on the 16th callback for the same device name. Counting goes
                    // on after a switch, so every later callback that reports this name tries the
                    // switch again.
                    bluetoothMediaConnectionCount[currentDeviceName] = ++bluetoothConnectionCount
                }
            }
        }
        bindCallService()
        bindClearCallService()

        bluetoothDelegate = ConferenceBluetoothDelegate(this)
        bluetoothManager.setDelegate(bluetoothDelegate)

        vm.pulse.onLogin("Created a conference activity")

        startWaitingRoom()
        monitorAccessibility()
    }

    private fun startWaitingRoom() {
        vm.getMessages().observe(this) { messages ->
            if (messages.isNotEmpty()) {
                // A missing dialog counts as destroyed, so a new one is shown whenever there is
                // none or the old one was torn down.
                val destroyed = waitingRoomDialog?.destroyed ?: true
                if (waitingRoomDialog == null || destroyed) {
                    waitingRoomDialog = WaitingRoom().apply { show(fm, "WaitingRoomDialog") }
                }
                // Messages go to whichever dialog is current, including one created just above.
                waitingRoomDialog?.append(messages)
            }
        }
        vm.startPolling()
    }

    companion object {
        const val TAG = "ConferenceActivity"
        const val MAX_CALL_FAILED_RECONNECT = 5
    }
}
