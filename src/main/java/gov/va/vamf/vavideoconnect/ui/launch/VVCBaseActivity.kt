package gov.va.vamf.vavideoconnect.ui.launch

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.pulse.PulseDelegate
import gov.va.vamf.vavideoconnect.services.config.ConfigService
import gov.va.vamf.vavideoconnect.utils.startIntent
import javax.inject.Inject

/**
 *  VVCBaseActivity will be the parent
 *  class that will be extended by activities
 *  that need the shared permission handling
 *  and the 911 / crisis line actions
 */
@AndroidEntryPoint
open class VVCBaseActivity: Hilt_VVCBaseActivity() {

    /**
     * Injected by Hilt. LaunchScreen reads configService during its launch step.
     */
    @Inject
    lateinit var configService: ConfigService
    @Inject
    lateinit var pulse: PulseDelegate

    /**
     * Contains all required permissions for a video call
     * Override if any permissions are not required or
     * need to be added
     */
    open val permissions = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.CAMERA,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies to every subclass. Window contents are kept out of screenshots and off
        // non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

    }

    /**
     * Pull up the permission prompt
     * if not all required permissions
     * are granted yet
     */
    fun getPermissions() {
        if (!hasPermissions(this)) {
            // Requests the whole list with request code 1, including the two Bluetooth permissions
            // that hasPermissions ignores.
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    /**
     * Checks if user has granted all required permissions
     */
    fun hasPermissions(context: Context, permissions: Array<String> = this.permissions): Boolean = permissions
        .filterNot { it == Manifest.permission.BLUETOOTH || it == Manifest.permission.BLUETOOTH_ADMIN }
        .all {
            // BLUETOOTH and BLUETOOTH_ADMIN are filtered out above, so their state never affects
            // the result. Every other listed permission must be granted, and an empty list yields
            // true.
            ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    open fun open911Call(view: View) {
        // Uses ACTION_DIAL rather than ACTION_CALL. The 911 press is reported to pulse after
        // startIntent returns.
        startIntent(Intent.ACTION_DIAL, getString(R.string.dial_911))
        pulse.onEvent(getString(R.string.pulse_event_911_pressed))
    }

    open fun openVeteranCrisisLine(view: View) {
        // The crisis line dialog is given an empty arguments bundle.
        val offset = Bundle()
        val vetLine = VeteranCrisisLineDialog()
        vetLine.arguments = offset
        vetLine.show(supportFragmentManager, "VeteranCrisisLineDialog")
        pulse.onEvent(getString(R.string.pulse_event_crisis_line_opened))
    }
}
