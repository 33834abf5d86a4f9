/*
 * Collects the patient's name and an optional physical address on the screen shown before joining
 * a video conference. onCreate reads the conference, pin, name and appointment from the launching
 * intent and restores the state and country picks from the saved bundle. Address entry has two
 * modes: a fuzzy-search box whose typed text goes to the view model and whose results come back
 * through searchResults into a rebuilt adapter, and a details form filled from a chosen result or
 * by hand. The view model's dropDownInFocus and locationEntryExpanded flags carry the mode across
 * recreation. On connect, getPatientInfo reads the form and ConnectService receives it along with
 * the intent values.
 */
package gov.va.vamf.vavideoconnect.ui.setup

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.view.updateLayoutParams
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Appointment
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.databinding.ActivityPatientEntryBinding
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AddressUtils
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchAddress
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchResponse
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity
import gov.va.vamf.vavideoconnect.ui.videoconference.GenericDialog
import gov.va.vamf.vavideoconnect.utils.BeepTextWatcher
import gov.va.vamf.vavideoconnect.utils.ConnectService
import gov.va.vamf.vavideoconnect.utils.FuzzyAutoCompleteTextView
import gov.va.vamf.vavideoconnect.utils.ZipCodeMaskListener
import gov.va.vamf.vavideoconnect.utils.disableEmoji
import gov.va.vamf.vavideoconnect.utils.focus
import gov.va.vamf.vavideoconnect.utils.getPx2dp
import gov.va.vamf.vavideoconnect.utils.getScreenRectDp
import gov.va.vamf.vavideoconnect.utils.getVeteranCrisisLineText
import gov.va.vamf.vavideoconnect.utils.undiacritics
import timber.log.Timber

class PatientEntryActivity: VVCBaseActivity() {
    companion object {
        /**
         * Keys under which saveInBundle stores the state and country dropdown text; onCreate reads
         * them back from the restored bundle.
         */
        const val STATE_LOC_STATE = "State"
        const val STATE_LOC_COUNTRY = "Country"
        const val TAG: String = "PatientEntryActivity"
    }

    private lateinit var binding: ActivityPatientEntryBinding

    private val fm = supportFragmentManager
    /**
     * Held by the viewModels delegate, so its flags outlive configuration changes that recreate
     * this activity.
     */
    private val viewModel: PatientEntryViewModel by viewModels()

    /**
     * These four are filled from intent extras in onCreate; conference and pin must both be
     * non-null before onConnectPressed will connect.
     */
    private var conference: String? = null
    private var pin: String? = null
    private var name: String? = null
    private var appointment: Appointment? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPatientEntryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup Crisis line thing
        binding.veteranCrisisHelp.crisisLineBtn.text = getVeteranCrisisLineText()

        getPermissions()

        conference = intent.getStringExtra(getString(R.string.uri_conference))
        pin = intent.getStringExtra(getString(R.string.uri_pin))
        name = intent.getStringExtra(getString(R.string.uri_name))
        appointment = intent.getParcelableExtra(getString(R.string.uri_appointment))

        var state: String? = null
        var country: String? = null
        // On a first launch both stay null, so populateDropdowns leaves the state empty and
        // selects the first location label.
        savedInstanceState?.let {
            state = it.getString(STATE_LOC_STATE)
            country = it.getString(STATE_LOC_COUNTRY)
        }

        // Must be assigned before createAutoComplete, which asks this client for the last known
        // location.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        viewModel.createReferer(conference)

        updateText()
        createAutoComplete()
        // The restored values are applied once here; choosing a search result later calls
        // populateDropdowns again with that result's state and country.
        populateDropdowns(state, country)
        // The zip field gets its mask listener here and a BeepTextWatcher in setBeepWatcher, so
        // both watchers run on every edit.
        maskZipCode()
        setupLocationEntry()
        setupButtonListeners()
        setBeepWatcher()
        disableEmojis()
        undiacritics()
    }

    /**
     * The drop-down and form are restored here rather than in onCreate because showDropDown needs
     * the view attached to a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if( viewModel.dropDownInFocus ) {
            binding.autoCompleteTextView.showDropDown()
        }

        if( viewModel.locationEntryExpanded ) {
            showAddressDetailsForm()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Default back handling runs first, then MainActivity is also launched as
        // onBackButtonPressed does for the on-screen back button.
        onBackButtonPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The state and country keys are added to outState before the base class saves the rest of
        // the instance state.
        super.onSaveInstanceState(saveInBundle(outState))
    }

    // Handle "View Use Agreement" button
    fun openUseAgreementDialog() {
        // Start up a generic dialog for the pop up
        val dialog = GenericDialog()
        dialog.title = getString(R.string.use_agreement_title)
        dialog.content = getString(R.string.use_agreement_text)
        dialog.positiveButton = getString(R.string.use_agreement_btn_close)
        dialog.show(fm, "UseAgreementDialog")
    }

    /**
     * Any name that trims to empty, such as three spaces, shows the error dialog, as does a
     * missing conference or pin from the intent.
     */
    fun onConnectPressed() {
        val nameEntered = findViewById<EditText>(R.id.name_input).text.toString().trim()
        if (nameEntered == "" || conference == null || pin == null) {
            openErrorDialog()
            return
        }
        ConnectService.connect(this, conference!!, pin!!, nameEntered, appointment, getPatientInfo(this))
    }

    fun onBackButtonPressed() {
        // Start MainActivity in a new task and clear the activities above it
        val switchActivityIntent = Intent(this, MainActivity::class.java)
        switchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(switchActivityIntent)
    }

    private fun setupButtonListeners() {
        binding.useAgreementButton.setOnClickListener {
            openUseAgreementDialog()
        }

        binding.connectButton.setOnClickListener {
            onConnectPressed()
        }

        binding.backButton.setOnClickListener {
            onBackButtonPressed()
        }
        // The flag is cleared first so a later recreation does not reopen the details form in
        // onAttachedToWindow.
        binding.detailsLayout.backLink.setOnClickListener {
            viewModel.locationEntryExpanded = false
            hideAddressDetailsForm()
            backToSearch()
        }
    }

    private fun hideAddressDetailsForm() {
        // INVISIBLE still reserves space, so the height is also set to 0 to collapse the hidden
        // view; showAddressDetailsForm mirrors this for the other view.
        binding.locationInput.visibility=View.INVISIBLE
        binding.locationInput.updateLayoutParams { height=0 }
        binding.autoCompleteTextView.visibility=View.VISIBLE
        binding.findLocation.visibility=View.VISIBLE
        binding.autoCompleteTextView.updateLayoutParams { height=ViewGroup.LayoutParams.WRAP_CONTENT }
        binding.autoCompleteTextView.focus()
    }

    private fun showAddressDetailsForm() {
        binding.locationInput.visibility=View.VISIBLE
        binding.locationInput.updateLayoutParams { height=ViewGroup.LayoutParams.WRAP_CONTENT }
        binding.autoCompleteTextView.visibility=View.INVISIBLE
        binding.findLocation.visibility=View.INVISIBLE
        binding.autoCompleteTextView.updateLayoutParams { height=0 }
        // Focus moves to the form title when the form opens, just as hideAddressDetailsForm
        // returns focus to the search box.
        binding.detailsLayout.locationEntryTitle.focus()
    }

    private fun setBeepWatcher(){
        val detailsLayout = binding.detailsLayout
        detailsLayout.streetNumberInput.addTextChangedListener(BeepTextWatcher(10))
        detailsLayout.streetNameInput.addTextChangedListener(BeepTextWatcher(48))
        detailsLayout.additionalDetailInput.addTextChangedListener(BeepTextWatcher(60))
        detailsLayout.cityInput.addTextChangedListener(BeepTextWatcher(32))
        detailsLayout.zipcodeInput.addTextChangedListener(BeepTextWatcher(10))
    }

    /**
     * Emoji blocking covers the name, the search box and every details input, including the two
     * selection-only dropdowns.
     */
    private fun disableEmojis(){
        binding.nameInput.disableEmoji(this)
        binding.autoCompleteTextView.disableEmoji(this)
        val detailsLayout = binding.detailsLayout
        detailsLayout.streetNumberInput.disableEmoji(this)
        detailsLayout.streetNameInput.disableEmoji(this)
        detailsLayout.additionalDetailInput.disableEmoji(this)
        detailsLayout.cityInput.disableEmoji(this)
        detailsLayout.stateInput.disableEmoji(this)
        detailsLayout.zipcodeInput.disableEmoji(this)
        detailsLayout.locationInput.disableEmoji(this)
    }

    /**
     * Unlike disableEmojis, this leaves out the name, state and location inputs and touches only
     * the free-text address fields.
     */
    private fun undiacritics() {
        val detailsLayout = binding.detailsLayout
        detailsLayout.streetNumberInput.undiacritics()
        detailsLayout.streetNameInput.undiacritics()
        detailsLayout.additionalDetailInput.undiacritics()
        detailsLayout.cityInput.undiacritics()
        detailsLayout.zipcodeInput.undiacritics()
    }

    private fun openErrorDialog() {
        // Start up a generic dialog for the pop up
        val dialog = GenericDialog()
        dialog.title = getString(R.string.patient_entry_error_title)
        dialog.content = getString(R.string.patient_entry_error_message)
        dialog.positiveButton = getString(R.string.patient_entry_error_ok)
        dialog.show(fm, "PatientEntryErrorDialog")
    }

    private fun updateText() {
        // Setup to existing info when we come back to this screen
        binding.nameInput.setText(name)
        // The layout's conference text holds a "#1" placeholder; with conference "ABC" the text
        // "Room #1" becomes "Room ABC", and with a null conference the placeholder is removed.
        binding.conference.setText(binding.conference.text.toString().replace("#1", conference ?: ""))

        // app version
        binding.appVersion.text = getString(R.string.app_version_text, "1.12.11")
    }

    private fun createAutoComplete() {
        var adapter = FuzzySearchArrayAdapter(this, R.layout.list_item)
        // Starts null and is set later by the lastLocation success listener, so searches run
        // before that, or without location permission, send a null location.
        var location: Location? = null

        // Either fine or coarse permission is enough to ask for the last location.
        @SuppressLint("MissingPermission")
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            val locationTask: Task<Location> = fusedLocationClient.lastLocation
            locationTask.addOnSuccessListener {
                location = it
            }
        }

        // With the threshold of 2 set below, "ab" (length 2) cancels any pending search and offers
        // only the manual-entry row, while "abc" starts a fuzzy search.
        fun search(newText: String) {
            if (newText.length > binding.autoCompleteTextView.threshold) {
                viewModel.fuzzySearch(newText, location)
            } else {
                viewModel.cancelSearch()
                adapter.showManualEntryOnly()
                // showDropDown is skipped until the view is attached, since a popup needs a
                // window; onAttachedToWindow covers the early case.
                if( binding.autoCompleteTextView.isAttachedToWindow )
                    binding.autoCompleteTextView.showDropDown()
            }
        }
        binding.autoCompleteTextView.setAdapter(adapter)
        binding.autoCompleteTextView.threshold = 2
        // Focus changes are recorded for restoration, and gaining focus re-runs the search on
        // whatever text is already there.
        binding.autoCompleteTextView.setOnFocusChangeListener { v, hasFocus ->
            val autoTextView = v as FuzzyAutoCompleteTextView
            viewModel.dropDownInFocus = hasFocus
            if ( hasFocus )
                search(autoTextView.text?.toString() ?: "")
        }

        binding.autoCompleteTextView.onItemClickListener =
            AdapterView.OnItemClickListener(fun(parent: AdapterView<*>, view: View, position: Int, rowId: Long) {
                Timber.tag(TAG).d("AutoComplete.AdapterView.OnItemClickListener(%s, %s, %s, %s)", parent, view, position, rowId)
                // The adapter variable is read at click time, so it is the one most recently
                // installed by applySearchResponse.
                val result = adapter.getItem(position)
                // Rows without an address are ignored; otherwise the form is filled, the expanded
                // flag set, the dropdowns reset to the result's state and mapped country, and the
                // form shown.
                if (result?.address != null) {
                    fillLocation(view.context, result.address)
                    viewModel.locationEntryExpanded = true
                    populateDropdowns(result.address.countrySubdivision, AddressUtils.mapISO3Location(this, result.address.countryCodeISO3))
                    showAddressDetailsForm()
                }
        })

        binding.autoCompleteTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every edit, including programmatic setText calls such as the one in backToSearch,
            // goes through search.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val newText = s?.toString() ?: ""
                search(newText)
            }
        })

        fun applySearchResponse(response: FuzzySearchResponse?) {
            // A fresh adapter is built for each response and filtered against the current text;
            // reassigning the captured variable makes search and the click listener use it too.
            adapter = FuzzySearchArrayAdapter(this, R.layout.list_item)
            adapter.fromFuzzySearchResponse(response)
            adapter.filter.filter(binding.autoCompleteTextView.text.toString())
            binding.autoCompleteTextView.setAdapter(adapter)

            val results = response?.results
            // Screen readers are told about new results only when there are some and the details
            // form is not open.
            if (!results.isNullOrEmpty() && !viewModel.locationEntryExpanded) {
                binding.autoCompleteTextView.announceForAccessibility(getString(R.string.new_search_results_available))
            }
        }

        // Responses are delivered only while this activity's lifecycle is at least started.
        viewModel.searchResults.observe(this, ::applySearchResponse )
    }

    /**
     * The additional detail field is not filled from the result, and the country text comes from
     * mapping the ISO3 code.
     */
    private fun fillLocation(context: Context, address: FuzzySearchAddress) {
        val detailsLayout = binding.detailsLayout
        detailsLayout.streetNumberInput.setText(address.streetNumber)
        detailsLayout.streetNameInput.setText(address.streetName )
        detailsLayout.cityInput.setText(address.localName)
        detailsLayout.stateInput.setText(address.countrySubdivision)
        detailsLayout.zipcodeInput.setText(address.postalCode)
        detailsLayout.locationInput.setText(AddressUtils.mapISO3Location(context, address.countryCodeISO3))
    }

    private fun backToSearch() {
        // Clearing the text triggers the text watcher, so search("") cancels any pending search
        // and shows the manual-entry row; the additional detail field is left as it was.
        binding.autoCompleteTextView.setText("")
        binding.autoCompleteTextView.visibility = View.VISIBLE
        binding.autoCompleteTextView.focus()
        val detailsLayout = binding.detailsLayout
        detailsLayout.streetNumberInput.setText("")
        detailsLayout.streetNameInput.setText("")
        detailsLayout.cityInput.setText("")
        detailsLayout.stateInput.setText("")
        detailsLayout.zipcodeInput.setText("")
        detailsLayout.locationInput.setText("")
    }

    private fun populateDropdowns(state: String?, country: String?) {
        binding.detailsLayout.stateInput.let { stateInput ->
            val stateList = resources.getStringArray(R.array.states)
            val stateAdapter = ArrayAdapter(this, R.layout.list_item, stateList)
            stateInput.setAdapter(stateAdapter)
            state?.let {
                // Passing false to setText sets the text without filtering or opening the dropdown
                // list.
                stateInput.setText(it, false)
            }
            // With no input type and no key listener, both fields can be changed only by picking
            // from the list or by code.
            stateInput.inputType = InputType.TYPE_NULL
            stateInput.keyListener = null
        }

        binding.detailsLayout.locationInput.let { locationInput ->
            val locationList = resources.getStringArray(R.array.location_labels)
            val locationAdapter = ArrayAdapter(this, R.layout.list_item, locationList)
            locationInput.setAdapter(locationAdapter)
            // A null country falls back to the first entry of the location labels.
            locationInput.setText(country ?: locationList.first(), false)
            locationInput.inputType = InputType.TYPE_NULL
            locationInput.keyListener = null
        }
    }

    private fun maskZipCode() {
        val zipcodeInput = binding.detailsLayout.zipcodeInput
        zipcodeInput.addTextChangedListener(ZipCodeMaskListener(zipcodeInput))
    }

    fun getPatientInfo(context: Context): PatientInfo {
        val detailsLayout = binding.detailsLayout

        // Street number and name are cut to the resource limits but not trimmed; with a limit of
        // 5, "123456" becomes "12345". The other fields are trimmed instead.
        val streetNumber = detailsLayout
            .streetNumberInput
            .text
            .toString()
            .take(resources.getInteger(R.integer.house_number_max_size))

        val streetName = detailsLayout
            .streetNameInput
            .text
            .toString()
            .take(resources.getInteger(R.integer.street_name_max_size))

        val additionalDetail = detailsLayout
            .additionalDetailInput
            .text
            .toString()
            .trim()

        val city = detailsLayout
            .cityInput
            .text
            .toString()
            .trim()

        // State and location text go through AddressUtils before being stored, so the PatientInfo
        // may not hold the raw displayed text.
        val state = AddressUtils.normalizeStateCode(context, detailsLayout.stateInput
            .text
            .toString()
            .trim())

        val postalCode = detailsLayout
            .zipcodeInput
            .text
            .toString()
            .trim()

        val location = AddressUtils.getLocationValue(context, detailsLayout.locationInput
            .text
            .toString()
            .trim())

        return PatientInfo(
            houseNumber = streetNumber,
            streetName = streetName,
            additionalDetail = additionalDetail,
            city = city,
            state = state,
            zipCode = postalCode,
            country = location
        )
    }

    /**
     * Stores the text shown in the two dropdowns; onCreate passes it back to populateDropdowns
     * after recreation.
     */
    fun saveInBundle(outState: Bundle): Bundle {
        val state = binding.detailsLayout.stateInput.text.toString()
        val country = binding.detailsLayout.locationInput.text.toString()
        outState.putString(STATE_LOC_STATE, state)
        outState.putString(STATE_LOC_COUNTRY, country)
        return outState
    }

    private fun setupLocationEntry() {
        // Runs only when the view model already had the form expanded, as after a recreation; the
        // form itself is reshown in onAttachedToWindow.
        if( viewModel.locationEntryExpanded ) {
            // Show the ad-hoc location info again.
            viewModel.locationEntryExpanded = true
            updateAdditionalDetailText()
        }
    }

    /**
     * Switches to the abbreviated additional detail label when the measured label
     * would be wider than 38% of the screen width.
     */
    private fun updateAdditionalDetailText() {
        val rect = getScreenRectDp()
        val layoutWidthDp = rect.width()
        val minWidth = (layoutWidthDp * 0.38)
        val textOffset = (layoutWidthDp * 0.01)
        val atrLabel = binding.detailsLayout.additionalDetailLabel
        // Measuring with 0 for both specs means unspecified, so measuredWidth is the label's
        // natural width.
        atrLabel.measure(0,0)
        val textSize = textOffset + 16 + getPx2dp(atrLabel.measuredWidth) + 4
        // On a 400 dp wide screen the limit is 152 and the offset 4; a 120 dp label gives
        // 4+16+120+4 = 144 and stays full, while a 140 dp label gives 164 and switches to the
        // abbreviation.
        if (textSize > minWidth) {
            atrLabel.text = resources.getText(R.string.patient_entry_additional_detail_abbrev_label)
        }
    }
}
