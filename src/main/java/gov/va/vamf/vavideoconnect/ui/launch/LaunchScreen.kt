package gov.va.vamf.vavideoconnect.ui.launch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.ActivityLaunchScreenBinding
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AppointmentVMRStatus
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.videoconference.GenericDialog
import gov.va.vamf.vavideoconnect.utils.VersionComparison
import gov.va.vamf.vavideoconnect.utils.versionCompare
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * LaunchScreen:
 *    A LaunchScreen is a screen where the user
 *     is prompted to accept the permissions before
 *     the main activity is launched
 */
@AndroidEntryPoint
class LaunchScreen : Hilt_LaunchScreen() {

    private lateinit var binding: ActivityLaunchScreenBinding
    val vm: LaunchActivityViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLaunchScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Ask the user to accept the permissions first if not all are granted
        if (!hasPermissions(this)) {
            // Whichever button closes the dialog, the launch continues and starts MainActivity.
            this.openAcceptPermissionDialog {
                this.launchMainActivity(intent?.action, intent?.data)
            }
        } else {
            this.launchMainActivity(intent?.action, intent?.data)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Each delivered intent starts its own launch coroutine with that intent's action and
        // data.
        launchMainActivity(intent?.action, intent?.data)
    }

    fun newIntent(intent: Intent): Boolean {
        onNewIntent(intent)
        return true
    }

    /**
     * launches the [MainActivity] in the lifecycle scope,
     * passing the action/data along
     */
    private fun launchMainActivity(action: String?, data: Uri?) {
        // The coroutine is tied to the activity lifecycle, so pending delays and the start are
        // cancelled if the screen is destroyed first.
        lifecycleScope.launch {
            this@LaunchScreen.launch(action, data)
        }
    }

    /**
     * Starts the [MainActivity] with the action/data as extras.
     * For view links the appointment VMR status is retrieved first
     * unless the required version is newer than this app.
     */
    suspend fun launch(action: String?, data: Uri?) {
        val accessibilityManager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Waits 500 ms before the accessibility check. When accessibility is enabled, a further
        // 1000 ms follows, so 1500 ms pass before the intent is built.
        delay(500)
        if (accessibilityManager.isEnabled) {
            binding.vaHealthCare.performAccessibilityAction(
                64,
                null
            )
            delay(1000)
        }
        val launchIntent = Intent(this@LaunchScreen, MainActivity::class.java)
        launchIntent.putExtra(getString(R.string.launch_action), action)
        launchIntent.putExtra(getString(R.string.launch_data), data)

        if (action == Intent.ACTION_VIEW && data != null) {
            // If the required version in the version-awareness config is newer than 1.12.11 (for
            // example 1.13.0), the VMR lookup is skipped and the link goes on unchanged. With no
            // such config, the lookup always runs.
            configService.versionAwareness?.let { vaware ->
                if ("1.12.11".versionCompare(vaware.requiredVersion) == VersionComparison.LESSER) {
                    startActivity(launchIntent)
                    finish()
                    return
                }
            }
            // The screen finishes only when this callback runs. The returned uri replaces the
            // launch data set above.
            vm.retrieveAppointmentVMRStatus(data) { uri, it ->
                launchIntent.putExtra(getString(R.string.launch_data), uri)
                launchIntent.putExtra(
                    getString(R.string.launch_vmr_status),
                    AppointmentVMRStatus.fromString(it.status)
                )
                // For a moved room, the aid query parameter, conference and pin are added. Any of
                // these may be null.
                if (it.status == "MOVED") {
                    launchIntent.putExtra(getString(R.string.uri_aid), uri.getQueryParameter("aid"))
                    launchIntent.putExtra(getString(R.string.launch_vmr_moved_conference), it.vmr?.conference)
                    launchIntent.putExtra(getString(R.string.launch_vmr_moved_pin), it.vmr?.pin)
                }
                startActivity(launchIntent)
                finish()
            }
        } else {
            // Non-view launches wait another 500 ms, so at least 1000 ms pass before MainActivity
            // starts.
            delay(500)
            startActivity(launchIntent)
            finish()
        }
    }

    /**
     * Opens a full-screen modal to prompt user
     * to accept camera and microphone permissions
     */
    private fun openAcceptPermissionDialog(onDismiss: () -> Unit) {
        val acceptPermissionsModal = GenericDialog()
        // Set callbacks of accept permission modal
        val callbacks = object : GenericDialog.Callbacks {
            // When you click "NOT NOW"
            override fun negativeBehavior() {
                super.negativeBehavior()
                // continue launching
                onDismiss()
            }
            // When you click "OK"
            override fun positiveBehavior() {
                // continue launching
                onDismiss()
            }
        }

        acceptPermissionsModal.callbacks = callbacks
        acceptPermissionsModal.isAcceptPermissionDialog = true
        acceptPermissionsModal.show(supportFragmentManager, "AcceptPermissionDialog")
    }
}
