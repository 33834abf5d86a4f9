/*
 * Runs the app's start screen, which has a patient tab and a staff tab, and sends launches that
 * carry a link status to the matching page, dialog or conference start. onCreate inflates the
 * layout, installs the tab fragments and then acts on the launch extras; onResume then runs the
 * version check. The version check, the save-state hook and the download dialog share the
 * showingDownloadConfirmation flag and a stored "old version" preference, so a pending
 * confirmation survives recreation. Shared preferences also hold a retry count for update prompts
 * and a session count used to request a store review after conference disconnects.
 */
package gov.va.vamf.vavideoconnect.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManager
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Appointment
import gov.va.vamf.vavideoconnect.databinding.ActivityMainBinding
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AppointmentVMRStatus
import gov.va.vamf.vavideoconnect.ui.patient.PatientWelcomeFragment
import gov.va.vamf.vavideoconnect.ui.setup.VMRChangedFragment
import gov.va.vamf.vavideoconnect.ui.vastaff.StaffLoginFragment
import gov.va.vamf.vavideoconnect.ui.videoconference.GenericDialog
import gov.va.vamf.vavideoconnect.utils.UriService
import gov.va.vamf.vavideoconnect.utils.VersionComparison
import gov.va.vamf.vavideoconnect.utils.putInt
import gov.va.vamf.vavideoconnect.utils.putString
import gov.va.vamf.vavideoconnect.utils.versionCompare
import javax.inject.Inject
import timber.log.Timber

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    /**
     * True only while the download confirmation dialog is up; it stops checkVersionUpdate from
     * stacking more dialogs until the user answers.
     */
    private var showingDownloadConfirmation: Boolean = false
    /**
     * Activity-private preferences that hold the stored version, the update-prompt retry count and
     * the session count. They are assigned in onCreate, so nothing may read them earlier.
     */
    private lateinit var sharedPref: SharedPreferences
    private lateinit var binding: ActivityMainBinding
    private val fm: FragmentManager = supportFragmentManager

    @Inject
    lateinit var playReviewManager: ReviewManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getPermissions()

        // Always use the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        sharedPref = getPreferences(Context.MODE_PRIVATE)

        val appVersionTextView: TextView = findViewById(R.id.app_version)
        appVersionTextView.text = getString(R.string.app_version_text, "1.12.11")

        // Installs the tab fragments before any status handling, so the dialogs and overlay pages
        // opened below sit on top of an already filled tab frame.
        tabManagement()

        // Null when the launch did not come from a link lookup. In that case only the
        // skip-to-staff flag is checked.
        val vmrStatus = extras?.get(getString(R.string.launch_vmr_status)) as AppointmentVMRStatus?

        if (vmrStatus != null) {
            // check if this is a short link and handle status and VMR change to get proper data
            val launchData = extras?.get(getString(R.string.launch_data)) as Uri
            // The launch data is cast as non-null, so any launch that carries a status must also
            // carry the link Uri, or the cast throws.
            val userName = launchData.getQueryParameter("name")
            val userType = launchData.getQueryParameter("userType") ?: ""

            when (vmrStatus) {
                AppointmentVMRStatus.CANCELLED -> openVmrCancelledPage()
                AppointmentVMRStatus.MOVED -> {
                    // The extras are not null here, because the status was read from them.
                    onMovedStatus(userName, userType, extras!!)
                }
                AppointmentVMRStatus.EXPIRED -> {
                    openExpiredLinkModal()
                }
                // Invalid conference, missing appointment and any other status all fall through to
                // the same link launch.
                AppointmentVMRStatus.INVALID_CONFERENCE,
                AppointmentVMRStatus.APPT_NOT_FOUND -> {
                    UriService.launchFromUri(this, launchData)
                }
                else -> {
                    UriService.launchFromUri(this, launchData)
                }
            }
        } else if (extras?.getBoolean(getString(R.string.skip_to_staff_tab)) == true) {
            // Selecting tab 1 fires the tab listener, which swaps in the staff login fragment.
            findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.select()
        }

        // Only a return from a conference counts as a session for the review prompt.
        if (intent.extras?.getBoolean(getString(R.string.conference_disconnect)) == true) {
            startAppReview()
        }
    }

    override fun onResume() {
        super.onResume()

        // On a link launch the version check stores the current version as the old one and skips
        // the optional-update prompt.
        val launchData: Uri? = intent.extras?.get(getString(R.string.launch_data)) as Uri?

        // Check for updated versions when the user has had time to do their own navigation but not
        // when they are navigating back from a conference.
        checkVersionUpdate(launchData?.toString(), intent.extras?.getBoolean(getString(R.string.conference_disconnect)) == true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        /* Reset the stored version while the confirmation is showing so that it is shown again
         * after the state is restored.
         */
        if (showingDownloadConfirmation) {
            // The dialog flag starts false on a recreated activity. Storing "0.0.0" makes the
            // stored version compare as LESSER on the next check, so the confirmation is shown
            // again.
            sharedPref.putString(getString(R.string.vvc_version_old), "0.0.0")
        }
        super.onSaveInstanceState(outState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // On a configuration change, a fresh patient fragment is placed only when the patient tab
        // is selected, and the staff tab is left as it is.
        if (binding.tabLayout.getTabAt(0)?.isSelected == true) {
            selectFragment(PatientWelcomeFragment())
        }
    }

    /**
     * Selecting tab 1 first makes its listener place a new staff fragment, which the given
     * prefilled one then replaces.
     */
    fun prefillStaffTab(staffTab: StaffLoginFragment) {
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.select()
        selectFragment(staffTab)
    }

    fun openVRMHistory() {
        binding.tabLayout.visibility = View.INVISIBLE
        binding.fragmentFrame.visibility = View.INVISIBLE
    }

    fun closeVMRHistory() {
        binding.tabLayout.visibility = View.VISIBLE
        binding.fragmentFrame.visibility = View.VISIBLE
    }

    /**
     * Hosts go straight to the moved conference. Everyone else gets the changed-room page with
     * isCancel false.
     */
    private fun onMovedStatus(userName: String?, userType: String, extras: Bundle) {
        if (userType.equals("host", true)) {
            val appointment = extras.getString(getString(R.string.uri_aid))
            val movedConference = extras.getString(getString(R.string.launch_vmr_moved_conference))
            val movedPin = extras.getString(getString(R.string.launch_vmr_moved_pin))
            var movedAppt: Appointment? = null

            // An Appointment is built only when the id, conference and pin are all present.
            // Otherwise null is passed on, while the conference and pin strings still go through,
            // even if null.
            if (appointment != null && movedConference != null && movedPin != null) {
                movedAppt = Appointment(appointment, movedConference, movedPin)
            }

            UriService.launchFromVmr(this, movedConference, movedPin, userName, userType, movedAppt)
        } else {
            val bundle = createFragmentBundle(false)
            openFragment(bundle)
        }
    }

    /**
     * With true, the tabs and main frame are hidden so the overlay frame holding
     * VMRChangedFragment is the one seen. With false, the overlay is hidden and the tab screen
     * comes back.
     */
    private fun toggleVisibility(fragmentOpen: Boolean) {
        if(fragmentOpen) {
            binding.tabLayout.visibility = View.INVISIBLE
            binding.fragmentFrame.visibility = View.INVISIBLE
        } else {
            binding.clearVMRHistoryFrame.visibility = View.INVISIBLE
            binding.tabLayout.visibility = View.VISIBLE
            binding.fragmentFrame.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the launch link again. It must be present as a Uri, or the cast throws. patientLink is
     * true exactly when the link has no name parameter; for example, a link with only conference
     * and userType=guest gives patientLink=true and name=null.
     */
    private fun createFragmentBundle(cancel: Boolean): Bundle {
        val launchDataString = intent.extras?.get(getString(R.string.launch_data)) as Uri
        val conference = launchDataString.getQueryParameter("conference")
        val userName = launchDataString.getQueryParameter("name")
        val userType = launchDataString.getQueryParameter("userType")
        val bundle = Bundle()
        bundle.putString("conference", conference)
        bundle.putString("name", userName)
        bundle.putBoolean("patientLink", userName == null)
        bundle.putString("userType", userType ?: "")
        bundle.putBoolean("isCancel", cancel)

        return bundle
    }

    private fun openFragment(bundle: Bundle) {
        val fragment = VMRChangedFragment()
        val transaction = supportFragmentManager.beginTransaction()
        toggleVisibility(true)
        fragment.arguments = bundle
        transaction.replace(R.id.clearVMRHistoryFrame, fragment)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

    private fun openVmrCancelledPage() {
        val bundle = createFragmentBundle(true)
        openFragment(bundle)
    }

    /**
     * Restores the tab screen after the overlay page and removes that fragment. Patient links land
     * on tab 0 and all other links on tab 1.
     */
    fun closeVmrCancelledPage(fragment: Fragment, patientLink: Boolean?) {
        tabManagement()

        val appVersionTextView: TextView = findViewById(R.id.app_version)
        appVersionTextView.text = getString(R.string.app_version_text, "1.12.11")

        toggleVisibility(false)

        if (patientLink == true) {
            binding.tabLayout.getTabAt(0)?.select()
        } else {
            binding.tabLayout.getTabAt(1)?.select()
        }

        supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    /**
     * Places the patient fragment first, so the frame is never empty even if it was rebuilt, then
     * maps tab positions 0 and 1 to fresh patient and staff fragments.
     */
    public fun tabManagement() {
        // select base fragment and handle if fragmentFrame has been destroyed (e.g. display scaling change)
        selectFragment(PatientWelcomeFragment())

        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> selectFragment(PatientWelcomeFragment())
                    1 -> selectFragment(StaffLoginFragment())
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    private fun selectFragment(fragment: Fragment) {
        // Skips the transaction once the manager is destroyed, because committing on it would
        // throw.
        if (!fm.isDestroyed) {
            val transaction = fm.beginTransaction()
            transaction.replace(R.id.fragmentFrame, fragment)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.commit()
        }
    }

    private fun openExpiredLinkModal() {
        // Resets the tabs to the patient page underneath, so the expired-link dialog covers a
        // known screen.
        tabManagement()

        val dialog = GenericDialog()
        dialog.isShortLinkExpiredDialog = true
        dialog.show(supportFragmentManager, "ShortLinkExpiredDialog")
    }

    /**
     * Two paths. If the stored version compares LESSER than the current one, the download
     * confirmation is shown and the current version is stored. If it is EQUAL, the remote
     * version-awareness settings decide whether to prompt. For example, a stored "0.0.0" (the
     * default on a first run) against "1.12.11" takes the first path. After the user confirms, the
     * re-run check sees EQUAL and goes on to the awareness checks.
     */
    private fun checkVersionUpdate(webLink: String? = null, fromDisconnect: Boolean = false) {
        var version: String? = null
        var vvcVersion = "1.12.11"
                
        /* Store the current version when the app was launched from a link.
         */
        if (webLink != null) {
            version = vvcVersion
            // Storing the current version on a link launch forces the EQUAL path below, so no
            // download confirmation comes up for link launches.
            sharedPref.putString(getString(R.string.vvc_version_old), version)
        }
                
        /* Only process actual updates when we aren't showing a confirmation dialog that the user
         * has to respond to.
         */
        if (!showingDownloadConfirmation) {
            // As soon as an update has been detected we set the old version to the current version again in shared prefs.
            val oldVersion = sharedPref.getString(getString(R.string.vvc_version_old), "0.0.0")
            if (oldVersion.versionCompare(vvcVersion) == VersionComparison.LESSER) {
                openDownloadConfirmationDialog()
                sharedPref.putString(getString(R.string.vvc_version_old), vvcVersion)
            } else if (oldVersion.versionCompare(vvcVersion) == VersionComparison.EQUAL) {  // Else we check for version updates from the installed version only on every app start or resume.
                val versionAwareness = configService.versionAwareness
                if (versionAwareness != null) {
                    // The required-update prompt wins over the optional one. It is suppressed only
                    // when returning from a conference, and it may carry the web link so the
                    // browser can open it.
                    val required = vvcVersion.versionCompare(versionAwareness.requiredVersion)
                    if (required == VersionComparison.LESSER) {
                        // Required version takes precedence over available updates so there is no need to check if there is an available version left to compare.
                        if (!fromDisconnect) {
                            openVersionAwarenessDialog(versionAwareness.requiredMsg, versionAwareness.storeLink, webLink, true)
                        }
                    } else {
                        if (webLink == null) {  // Ensures that we don't show an update dialog on shortlink launch.
                            val available = vvcVersion.versionCompare(versionAwareness.availableVersion)
                            if (available == VersionComparison.LESSER) {
                                val updateRetries = sharedPref.getInt(getString(R.string.version_awareness_update_retries), 0)
                                // A null or non-positive retry limit means the optional prompt
                                // shows on every check and no count is kept. With a limit of 3, it
                                // shows while the stored count is 0, 1 and 2, then stops.
                                if (versionAwareness.maxAvailableRetries == null || versionAwareness.maxAvailableRetries <= 0 || updateRetries < versionAwareness.maxAvailableRetries) {
                                    openVersionAwarenessDialog(versionAwareness.availableMsg, versionAwareness.storeLink)
                                    if (versionAwareness.maxAvailableRetries != null && versionAwareness.maxAvailableRetries > 0) {
                                        sharedPref.putInt(getString(R.string.version_awareness_update_retries), updateRetries + 1)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The positive button acts only for required updates: it opens the web link if there is one,
     * then closes the activity. The negative button opens the store and closes the activity, but
     * only when a store link exists.
     */
    private fun openVersionAwarenessDialog(title: String?, storeLink: String?, webLink: String? = null, isRequiredUpdate: Boolean = false) {
        val dialog = GenericDialog()
        dialog.callbacks = object : GenericDialog.Callbacks {
            override fun positiveBehavior() {
                if (isRequiredUpdate) {
                    if (webLink != null) {
                        openUrl(webLink)
                    }
                    finish()
                }
            }

            override fun negativeBehavior() {
                if (storeLink != null) {
                    openStoreLink(storeLink)
                    finish()
                }
            }
        }
        dialog.title = title
        dialog.isVersionAwarenessDialog = true
        if (!fm.isDestroyed) {
            dialog.show(fm, "VersionAwareness")
        }
    }
    
    /**
     * The selector is a bare browsable http intent, so the system resolves the URL only among apps
     * that handle generic web links (browsers) rather than an app that claims this link.
     */
    internal fun openUrl(url: String) {
        val defaultBrowserIntent = Intent()
        defaultBrowserIntent.action = Intent.ACTION_VIEW
        defaultBrowserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        defaultBrowserIntent.data = Uri.fromParts("http", "", null)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse(url)
        intent.selector = defaultBrowserIntent
        startActivity(intent)
    }

    internal fun openStoreLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
    
    /**
     * Confirming clears the flag and re-runs the check without a link. The stored version now
     * equals the current one, so the awareness checks run next.
     */
    private fun openDownloadConfirmationDialog() {
        val dialog = GenericDialog()
        dialog.callbacks = object : GenericDialog.Callbacks {
            override fun positiveBehavior() {
                showingDownloadConfirmation = false
                checkVersionUpdate()
            }
        }
        dialog.title = getString(R.string.download_confirmation_dialog_title)
        dialog.content = getString(R.string.download_confirmation_dialog_content)
        dialog.positiveButton = getString(R.string.download_confirmation_dialog_ok_btn)
        if (!fm.isDestroyed) {
            // The flag is set only when the dialog is really shown, so a destroyed manager cannot
            // leave checks blocked.
            showingDownloadConfirmation = true
            dialog.show(fm, "DownloadConfirmation")
        }
    }
    
    private fun startAppReview() {
        // Each conference disconnect adds one to the count. From the fifth session on, every
        // disconnect requests the review flow.
        var sessionCount = sharedPref.getInt(getString(R.string.vvc_session_count), 0)
        sessionCount += 1
        sharedPref.putInt(getString(R.string.vvc_session_count), sessionCount)
        
        if (sessionCount >= 5) {
            val request = playReviewManager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val resultFlow = playReviewManager.launchReviewFlow(this, reviewInfo)
                    resultFlow.addOnCompleteListener { _ ->
                        Timber.tag("MainActivity").i("App review completed")
                        // The count is reset only after the review flow completes. A failed
                        // request keeps the count, so the next disconnect tries again.
                        sharedPref.putInt(getString(R.string.vvc_session_count), 0)
                    }
                } else {
                    var reviewException = task.getException() as ReviewException
                    val reasonCode = reviewException.errorCode
                    Timber.tag("MainActivity").i("App review error: $reasonCode")
                }
            }
        }
    }

    companion object {
        const val TAG = "MainActivity"
    }
}
