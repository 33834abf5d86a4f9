package gov.va.vamf.vavideoconnect.ui.videoconference

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.config.VersionMappingService
import gov.va.vamf.vavideoconnect.services.videoconference.CallNotificationService
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.ClearCallService
import gov.va.vamf.vavideoconnect.services.videoconference.ConnectionQuality
import gov.va.vamf.vavideoconnect.services.videoconference.ZoomImageView
import gov.va.vamf.vavideoconnect.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import timber.log.Timber

@AndroidEntryPoint
class ConferenceActivity : Hilt_ConferenceActivity(), CallServiceCallBacks, CoroutineScope {

    private var bluetoothDelegate: ConferenceBluetoothDelegate? = null

    // The isAlertShown variable is used to check the connection alert has been shown or not
    private var isAlertShown: Boolean = false

    private var isCallEnded: Boolean = false
    private var clearCallServiceBinded: Boolean = false
    private var hasPermission: Boolean = false
    internal var presentationView: ImageView? = null
    internal var presentationZoomView: ZoomImageView? = null

    private var localView: SurfaceViewRenderer? = null
    private var remoteView: SurfaceViewRenderer? = null
    private var hdPresentationView: SurfaceViewRenderer? = null


    private lateinit var callServiceConnection: ServiceConnection
    private lateinit var clearCallServiceConnection: ServiceConnection

    var callService: CallService? = null

    private var serviceBinded = false

    private val fm = supportFragmentManager


    /**
     * Order matters here: callbacks are set first so service events reach this activity, and the
     * renderers exist before the layout places them and before connecting.
     */
    private fun bindCallService() {
        callServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                val binder = service as CallService.CallBinder
                callService = binder.service
                callService?.setCallbacks(this@ConferenceActivity)
                instantiateRenderers()
                loadLayoutBasedOnOrientation(resources.configuration)
                observeInActiveLiveData()
                connectToConference()
                setupParticipantAndChatViews()
                setupLiveCaptionsView(this@ConferenceActivity)
            }

            // Only the reference is dropped; serviceBinded stays true, so unbindCallService still
            // unbinds the connection.
            override fun onServiceDisconnected(arg0: ComponentName) {
                callService = null
            }
        }
        val i = Intent(this, CallService::class.java)
        serviceBinded = bindService(i, callServiceConnection, BIND_AUTO_CREATE)
    }

    private fun bindClearCallService() {
        clearCallServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
                Timber.tag("ConferenceActivity").d("ClearCallService connected.")
                val binder = iBinder as ClearCallService.LocalBinder
                val onClear = binder.service.onClear
                // This observer has no lifecycle owner, so it fires even while the activity is
                // stopped. Any value above 0 ends the call unless it has already ended.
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
     * The banner may also be dismissed by the user; that clears vm.reconnecting, which
     * updateChangeLayoutButton reads.
     */
    override fun reconnecting() {
        vm.reconnecting = true
        // The view changes are posted to the main thread.
        MainScope().launch(Dispatchers.Main) {
            binding.changeLayoutBtn?.visibility = View.INVISIBLE

            val reconnNotificationLayout = binding.reconnNotificationLayout
            reconnNotificationLayout.reconnNotification.visibility = View.VISIBLE
            reconnNotificationLayout.reconnNotification
                .announceForAccessibility(getString(R.string.reconnecting_announcement))
            reconnNotificationLayout.closeBtn.setOnClickListener {
                vm.reconnecting = false
                reconnNotificationLayout.reconnNotification.visibility = View.INVISIBLE
                binding.changeLayoutBtn?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Counts consecutive failed ICE restarts; any success resets it to 0.
     */
    private var numCallFailedReconnect = 0
    override fun reconnectCallSuccess() {
        numCallFailedReconnect = 0
        binding.reconnNotificationLayout.reconnNotification
            .announceForAccessibility(getString(R.string.reconnecting_done_announcement))
        closeReconnectingNotification()
        setPexipEventListeners()
    }

    override fun reconnectCallFailed() {
        numCallFailedReconnect++
        if (numCallFailedReconnect >= 5) {
            onConnectionInterrupted()
        } else {
            launch {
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
        // The call is torn down before the dialog, so closing the dialog only has to navigate
        // away.
        closeReconnectingNotification()
        disconnectFromConference()

        // If we are in a state to create a fragment, do so and show it
        if (!fm.isDestroyed) {
            val failDialog = GenericDialog()

            failDialog.setCallbacks(object : GenericDialog.Callbacks {
                override fun positiveBehavior() {
                    returnToMainActivity()
                }
            })

            failDialog.setTitle(getString(R.string.ice_restart_failed_title))
            failDialog.setContent(getString(R.string.ice_restart_failed_content))
            failDialog.setPositiveButton(getString(R.string.disconnected_dialog_btn_close))

            val ft = fm.beginTransaction()
            ft.add(failDialog, "DisconnectedDialog")
            // Allows the dialog to be added even after the activity state has been saved, since
            // this can run while in the background.
            ft.commitAllowingStateLoss()
            return
        }
        Toast.makeText(this, R.string.ice_restart_failed_content, Toast.LENGTH_LONG).show()
        returnToMainActivity()
    }

    override fun connectionQualityChange(quality: ConnectionQuality) {
        // Only BAD and TERRIBLE raise the alert. The isAlertShown check keeps screen readers from
        // re-announcing it on every quality update.
        val showAlert = quality == ConnectionQuality.BAD || quality == ConnectionQuality.TERRIBLE
        // Only update the alert when its state changes
        if (showAlert != isAlertShown) {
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
        // The flag clears at once, but the banner stays on screen for 3 s so the "done" state
        // remains visible.
        vm.reconnecting = false
        // Using MainScope() to launch on Main thread
        MainScope().launch(Dispatchers.Main) {
            delay(3000) // Delay 3 seconds
            binding.changeLayoutBtn?.visibility = View.VISIBLE
            binding.reconnNotificationLayout.reconnNotification.visibility = View.INVISIBLE
        }
    }

    internal fun unbindCallService() {
        // Callbacks are cleared before unbinding so the service stops calling into this activity.
        callService?.setCallbacks(null)
        // The flag guards against unbinding twice; unbindService throws for a connection that is
        // not bound.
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
        isCallEnded = false

        // Reconnect the camera if it was disconnected while the app was in the background
        if (callService?.cameraDisconnected == true) {
            callService?.connectCamera(vm.useFrontCamera)
        }
    }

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
        for (peripheral in vm.peripherals) {
            val gatt = peripheral.gatt
            gatt?.disconnect()
            gatt?.close()
        }

        // Ending the call here is skipped when it has already ended or when permission was never
        // granted.
        if (!isCallEnded && hasPermission) {
            disconnectFromConference()
        }

        // Log out of pulse unless the call is being transferred
        if (!vm.isTransferring) vm.pulse.onLogout()

        VersionMappingService.getInstance().destroy()

        super.onDestroy()
    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        // The old renderers and fragments are removed before the new layout adds them again, so
        // views are not attached twice.
        removeRenderers()
        removeFragments()

        loadLayoutBasedOnOrientation(config)

        // Update the UI for the new orientation
        updateChangeLayoutButton(config)
        updateMoreControlButtonDescription()
    }

    /**
     * Back does not finish the call directly; it asks the user through the disconnect dialog.
     */
    override fun onBackPressed() {
        openDisconnectDialog()
    }

    override fun onUserInteraction() {
        // The inactivity timer is only stopped in landscape.
        if (vm.inLandscape) vm.stopInActivityTimer(false)
        super.onUserInteraction()
    }

    private fun updateChangeLayoutButton(config: Configuration) {
        if (vm.isHost) {
            if (vm.sidePanelOpen && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // GONE frees the space for the open side panel in landscape. INVISIBLE keeps the
                // space while reconnecting or for non-hosts.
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
        // Service bindings and the receiver are released before finish() so nothing outlives the
        // activity.
        unbindCallService()
        unbindClearCallService()
        unregisterBluetoothReceiver()

        val intent = Intent(this, MainActivity::class.java)
        if (vm.isHost) intent.putExtra(getString(R.string.skip_to_staff_tab), true)
        // CLEAR_TOP returns to an existing MainActivity instead of stacking a new one on top of
        // this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(getString(R.string.conference_disconnect), true)
        startActivity(intent)

        finish()
    }

    /**
     * The renderers are only created after CallService connects, so they are null before then.
     */
    private fun instantiateRenderers() {
        localView = SurfaceViewRenderer(this)
        remoteView = SurfaceViewRenderer(this)
        hdPresentationView = SurfaceViewRenderer(this)
        presentationView = ImageView(this)
        presentationZoomView = ZoomImageView(this)
    }



}
