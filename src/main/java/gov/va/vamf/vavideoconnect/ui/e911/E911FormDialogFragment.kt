/*
 * Collects an emergency (E911) street address and a callback number inside a dialog that cannot be
 * cancelled, and lets the user attach that address to a call participant. onStart wires all
 * listeners and LiveData observers once per view. Field text is gathered into Address or
 * EmergencyContact objects and sent through E911FormViewModel. The view model's progress, result
 * and error streams toggle a shared spinner and open E911ResultDialogFragment or
 * E911SaveAddressDialogFragment. viewModel.participantInSession holds the selected participant and
 * a disconnected flag, and it decides which prompt appears when the user closes the form or
 * switches participant. participantChangeListener must be assigned before the dialog starts.
 */
package gov.va.vamf.vavideoconnect.ui.e911

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.BulletSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.viewModels
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.EmergencyContact
import gov.va.vamf.vavideoconnect.databinding.E911FormDialogBinding
import gov.va.vamf.vavideoconnect.hilt.ResourcesProvider
import gov.va.vamf.vavideoconnect.services.api.vsis.ParticipantChangeListener
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AddressHandleStatus
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.AddressUtils
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.ParticipantInSession
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.PreValidateAddressStatus
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.RequestEmergencyContactStatus
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchAddress
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.ui.setup.FuzzySearchArrayAdapter
import gov.va.vamf.vavideoconnect.utils.BeepTextWatcher
import gov.va.vamf.vavideoconnect.utils.FuzzyAutoCompleteTextView
import gov.va.vamf.vavideoconnect.utils.ZipCodeMaskListener
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.disableEmoji
import gov.va.vamf.vavideoconnect.utils.focus
import gov.va.vamf.vavideoconnect.utils.formatPhoneNumber
import gov.va.vamf.vavideoconnect.utils.undiacritics
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The form lives inside an AlertDialog built in onCreateDialog, and onCreateView hands back that
 * same binding root. DialogFragment asks for the dialog before the view, so the binding must be
 * inflated in onCreateDialog.
 */
@AndroidEntryPoint
class E911FormDialogFragment() : Hilt_E911FormDialogFragment(), CoroutineScope by MainScope() {
    /**
     * Must be set by the caller before onStart. onStart reads its participantList and starts
     * participant tracking. Every close path in closeE911 stops that tracking again.
     */
    lateinit var participantChangeListener: ParticipantChangeListener
    /**
     * Kept so closeE911 and the save-prompt callbacks can dismiss the AlertDialog directly.
     */
    private lateinit var dialog: AlertDialog
    internal var binding: E911FormDialogBinding by autoCleared()
    internal val viewModel: E911FormViewModel by viewModels()
    /**
     * Stops onStart from adding a second set of TextWatchers, click listeners and observers each
     * time the dialog returns to the foreground. onDestroyView resets it so a recreated view is
     * wired again.
     */
    private var fieldsInitialized = false

    @Inject
    lateinit var resourcesProvider: ResourcesProvider

    /**
     * Exposes the fragment-scoped view model from viewModels() to callers outside this fragment.
     */
    fun getE911ViewModel(): E911FormViewModel {
        return viewModel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = E911FormDialogBinding.inflate(LayoutInflater.from(requireContext()))
        val dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()

        // The transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // isCancelable is set only when the window exists. Once set, back presses and outside
            // taps cannot close the form, so closing always goes through closeE911 and its save
            // prompts.
            isCancelable = false
        }

        this.dialog = dialog
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Returns the root the AlertDialog already hosts, so the fragment view and the dialog
        // content are the same view tree.
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Registration happens once per view. Repeating it would stack duplicate watchers, so one
        // keystroke would trigger repeated searches and repeated field clearing.
        if (fieldsInitialized) return
        fieldsInitialized = true
        // Order matters here. The location default and the required hints are set before
        // listenOnLocationChange and observerFieldChange add their watchers, so these first
        // setText calls neither toggle the US layout nor clear the search box. requestAllAddresses
        // runs before its observer is added later in this list, and LiveData passes the latest
        // value to an observer when it becomes active.
        populateLocDropdowns()
        initFields()
        populateParticipantDropdown()
        startParticipantListener()
        listenOnClose()
        listenOnDismiss()
        listenOnLocationChange()
        listenOnParticipantSelected()
        listenOnPreValidateAddress()
        observeOnPreValidateAddress()
        listenOnCallbackNumberInput()
        listenOnRequestEmergencyContact()
        observeOnRequestEmergencyContact()
        observeOnParticipantAdd()
        observeOnParticipantUpdate()
        observeOnParticipantDelete()
        observeOnRequestAllAddresses()
        observeOnSaveParticipantAddress()
        initAutoComplete()
        observerFieldChange()
        setBeepWatcher()
        disableEmojis()
        undiacritics()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fieldsInitialized = false
    }

    private fun populateLocDropdowns() {
        // populate state dropdown list
        val stateList = resources.getStringArray(R.array.states)
        // Uses the same list_item row layout as the location and participant dropdowns.
        val halAdapter = ArrayAdapter(requireContext(), R.layout.list_item, stateList)
        val stateDdl = binding.e911StateInput
        stateDdl.setAdapter(halAdapter)

        stateDdl.setOnClickListener {
            // Tapping the state field clears any text that is not a valid state and opens the
            // list, so the user must pick a listed entry. A valid state is left alone and the list
            // is not forced open.
            if (!AddressUtils.isStateValid(requireContext(), stateDdl.text.toString())) {
                stateDdl.setText("", false)
                stateDdl.showDropDown()
            }
        }

        // populate location dropdown list
        val locationList = resources.getStringArray(R.array.location_labels)
        val locAdapter = ArrayAdapter(requireContext(), R.layout.list_item, locationList)
        val locDdl = binding.e911LocInput
        locDdl.setAdapter(locAdapter)
        // The first entry of location_labels is the starting location. setText with filter false
        // does not filter or pop up the list.
        locDdl.setText(locationList.first(), false)

        locDdl.setOnClickListener {
            // An invalid location is replaced with "USA", the exact label that
            // listenOnLocationChange tests to show the US-only controls, and the list is then
            // opened.
            if (!AddressUtils.isCountryValid(requireContext(), locDdl.text.toString())) {
                locDdl.setText("USA", false)
                locDdl.showDropDown()
            }
        }
    }

    /**
     * Make the bullet list of address/call back number help
     */
    private fun bullets(): SpannableStringBuilder {
        // Each line starts with a tab and ends with a newline. The newline ends the paragraph, so
        // each BulletSpan draws one bullet per line.
        val e911HelpLine1 = SpannableString("\tThis number is subject to change.\n")
        val e911HelpLine2 = SpannableString("\tDo not make test calls or store this number in SOPs or devices.\n")

        // The bullet and bold spans cover the whole line, newline included.
        e911HelpLine1.setSpan(BulletSpan(), 0, e911HelpLine1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        e911HelpLine1.setSpan(StyleSpan(Typeface.BOLD), 0, e911HelpLine1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        e911HelpLine2.setSpan(BulletSpan(), 0, e911HelpLine2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        e911HelpLine2.setSpan(StyleSpan(Typeface.BOLD), 0, e911HelpLine2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // New SpannableStrings are built on every call, so the US and non-US layouts never share
        // span objects between TextViews.
        return SpannableStringBuilder()
            .append(e911HelpLine1)
            .append(e911HelpLine2)
    }

    private fun initFields() {
        // The form starts with the red required marker on the address hints, the same as the US
        // layout.
        setAddressFields(REQUIRED_IND)

        binding.e911EmergencyInstruction.text = Html.fromHtml(getString(R.string.e911_emergency_instruction), Html.FROM_HTML_MODE_LEGACY)
        // The ecrcNumber from the view model is inserted into the help text format string.
        binding.e911EmergencyHelp.text = Html.fromHtml(getString(R.string.e911_emergency_help, viewModel.ecrcNumber), Html.FROM_HTML_MODE_LEGACY)
        binding.e911EmergencyHelpBullets.text = bullets()

        binding.e911CallbackNumInputLayout.hint = Html.fromHtml(REQUIRED_IND
            + requireContext().getString(R.string.e911_callback_num_label), Html.FROM_HTML_MODE_LEGACY)
        // When focus moves to the callback number, state and location are checked and their error
        // text shown. The Boolean result is not used here.
        binding.e911CallbackNumInput.setOnFocusChangeListener { _, hasFocus ->
            launch {
                // check the address fields once the user moves on to the callback number
                if (hasFocus) {
                    // Runs inside launch on the MainScope, so it executes on the main thread as
                    // the error setters require.
                    isStateAndCountryValid()
                }
            }
        }
        // Formats the number for display as it is typed. listenOnCallbackNumberInput separately
        // re-evaluates the request button on each change.
        binding.e911CallbackNumInput.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        // Starts with no participant and not disconnected. closeE911 uses !! on
        // participantInSession and relies on this value being set before any close.
        viewModel.participantInSession = ParticipantInSession(null, false)
    }

    private fun initAutoComplete() {
        // A var because the results observer swaps in a new adapter. The item click listener and
        // search() read this variable, so they always use the latest results.
        var adapter = FuzzySearchArrayAdapter( requireContext(), R.layout.list_item)
        binding.autoCompleteTextView.setAdapter(adapter)
        // With threshold 2, search() needs at least 3 characters before it queries.
        binding.autoCompleteTextView.threshold = 2  // Set the minimum number of characters before search

        fun search(input: String) {
            // Uses strictly greater than the threshold. "ab" (2 characters) cancels any search and
            // shows only the manual-entry row, while "abc" (3) calls fuzzySearch.
            if (input.length > binding.autoCompleteTextView.threshold) {
                viewModel.fuzzySearch(query = input)
            } else {
                viewModel.cancelSearch()
                adapter.showManualEntryOnly()
            }
        }

        // trigger search when obtain the focus.
        binding.autoCompleteTextView.setOnFocusChangeListener { it, hasFocus ->
            val autoCompTextView = it as FuzzyAutoCompleteTextView
            if (hasFocus) {
                // Null text is searched as "", which lands in the manual-entry branch.
                search(autoCompTextView.text?.toString() ?: "")
                // The dropdown is a popup anchored to this view, so it is shown only while the
                // view is in a window.
                if (autoCompTextView.isAttachedToWindow) {
                    autoCompTextView.showDropDown()
                }
            }
        }

        // fill the e911 address fields when user selects an address.
        binding.autoCompleteTextView.setOnItemClickListener { parent, view, position, id ->
            Timber.tag(TAG).d("AutoComplete.AdapterView.OnItemClickListener(%s, %s, %s, %s)", parent, view, position, id)
            // Items without an address, or a null item, are ignored.
            val selectedAddress = adapter.getItem(position)?.address
            if (selectedAddress != null) {
                // The manual-entry row is recognized by its exact freeformAddress text. Choosing
                // it empties the search, leaves the box and opens the location list so the user
                // types fields by hand.
                if (selectedAddress.freeformAddress == "Enter location details manually...") {
                    with (binding) {
                        // Emptying the text fires the search watcher with "", which cancels any
                        // pending search.
                        autoCompleteTextView.setText("")
                        autoCompleteTextView.clearFocus()
                        e911LocInput.showDropDown()
                    }
                } else {
                    // fillLocation's setText calls also fire the field-change watchers, which
                    // clear this search box again after the address is copied.
                    fillLocation(selectedAddress)
                }
            }
        }

        // trigger search when user modifies the search input field.
        binding.autoCompleteTextView.addTextChangedListener( object : TextWatcher {
            // search for addresses when the input field changes.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null CharSequence becomes "", so search() always gets a string.
                val input = s?.toString() ?: ""
                search(input)
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) { }
        } )

        // Each new result set gets a fresh adapter. It is loaded from the response, filtered by
        // the current text, installed and shown. The local adapter variable is updated so item
        // clicks resolve positions in the list that is actually shown.
        viewModel.getSearchResults().observe(this) { currentResults ->
            adapter = FuzzySearchArrayAdapter( requireContext(), R.layout.list_item)
            adapter.fromFuzzySearchResponse(currentResults)
            adapter.filter.filter(binding.autoCompleteTextView.text.toString())

            binding.autoCompleteTextView.setAdapter(adapter)
            binding.autoCompleteTextView.showDropDown()
        }
    }

    /**
     * Copies a fuzzy-search result into the form. The country arrives as an ISO3 code and is
     * turned into a location label. Setting the location text fires listenOnLocationChange, so
     * picking a non-US result switches the layout. A null address leaves every field unchanged.
     */
    private fun fillLocation(address: FuzzySearchAddress?) {
        if (address != null) {
            binding.e911StrtNumInput.setText(address.streetNumber)
            binding.e911StrtNameInput.setText(address.streetName)
            binding.e911CityInput.setText(address.localName)
            // Dropdown fields use setText with filter false so the list does not pop up while
            // values are filled.
            binding.e911StateInput.setText(address.countrySubdivision, false)
            binding.e911ZipcodeInput.setText(address.postalCode)
            binding.e911LocInput.setText(AddressUtils.mapISO3Location(requireContext(), address.countryCodeISO3), false)
        }
    }

    /**
     * Each input gets its own BeepTextWatcher with a per-field numeric argument. The zip field
     * also gets ZipCodeMaskListener, and watchers run in the order they were added.
     */
    private fun setBeepWatcher() = with (binding) {
        e911StrtNumInput.addTextChangedListener(BeepTextWatcher(10))
        e911StrtNameInput.addTextChangedListener(BeepTextWatcher(48))
        e911AddDetailInput.addTextChangedListener(BeepTextWatcher(60))
        e911CityInput.addTextChangedListener(BeepTextWatcher(32))
        e911ZipcodeInput.addTextChangedListener(BeepTextWatcher(10))
        e911ZipcodeInput.addTextChangedListener(ZipCodeMaskListener(e911ZipcodeInput))
        e911CallbackNumInput.addTextChangedListener(BeepTextWatcher(14))
    }

    /**
     * Applies disableEmoji to the search box and every address field, including the two dropdowns.
     */
    private fun disableEmojis() = with (binding) {
        val context = requireContext()
        autoCompleteTextView.disableEmoji(context)
        e911StrtNumInput.disableEmoji(context)
        e911StrtNameInput.disableEmoji(context)
        e911AddDetailInput.disableEmoji(context)
        e911CityInput.disableEmoji(context)
        e911StateInput.disableEmoji(context)
        e911ZipcodeInput.disableEmoji(context)
        e911LocInput.disableEmoji(context)
    }

    /**
     * Applies undiacritics to the free-text address fields. State, location and the search box are
     * not included, and getAddress strips diacritics again when reading.
     */
    private fun undiacritics() = with (binding) {
        e911StrtNumInput.undiacritics()
        e911StrtNameInput.undiacritics()
        e911AddDetailInput.undiacritics()
        e911CityInput.undiacritics()
        e911ZipcodeInput.undiacritics()
    }

    /**
     * Editing any of these six fields clears the search box, so it never shows an address that no
     * longer matches the form. Edits to additional details do not clear it.
     */
    private fun observerFieldChange() = with (binding) {
        e911StrtNumInput.addTextChangedListener(createChangeWatcher())
        e911StrtNameInput.addTextChangedListener(createChangeWatcher())
        e911CityInput.addTextChangedListener(createChangeWatcher())
        e911StateInput.addTextChangedListener(createChangeWatcher())
        e911ZipcodeInput.addTextChangedListener(createChangeWatcher())
        e911LocInput.addTextChangedListener(createChangeWatcher())
    }

    /**
     * A new watcher object is created for each field.
     */
    private fun createChangeWatcher() = object: TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Clearing the search text fires its own watcher with "", which cancels any running
            // search and leaves only the manual-entry row.
            binding.autoCompleteTextView.setText("")
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    private fun populateParticipantDropdown() {
        // The participant picker is shown only when participants are already known, and then their
        // stored addresses are fetched. With an empty list the picker stays hidden until
        // observeOnParticipantAdd reveals it.
        if (participantChangeListener.participantList.size > 0) {
            binding.e911ParticipantInputLayout.visibility = View.VISIBLE
            // Retrieve addresses for all participants in session via requestAllAddresses endpoint
            requestAllAddresses()
        } else {
            binding.e911ParticipantInputLayout.visibility = View.GONE
        }
    }

    private fun startParticipantListener() {
        //start listen on participants
        participantChangeListener.startE911OnParticipant()
    }

    private fun listenOnClose() = binding.e911CloseButton.setOnClickListener {
        closeE911()
    }

    private fun listenOnDismiss() = binding.e911DismissBtn.setOnClickListener {
        closeE911()
    }

    /**
     * Decides how to leave the form. With no address typed it stops participant tracking and
     * dismisses. With an address typed, the checks run in order: no selected participant gives the
     * NOT_SAVED prompt, a disconnected participant gives NOT_RETAINED, and a form differing from
     * the participant's stored address gives SAVE. An unchanged address closes at once. In the two
     * NOT_* prompts, the callback only stops tracking.
     */
    private fun closeE911() {
        val hasAddress: Boolean = hasAddress()
        if (hasAddress) {
            // The !! relies on initFields having set participantInSession.
            if (viewModel.participantInSession!!.participant == null) {
                openDialog(AddressHandleStatus.NOT_SAVED_ON_CLOSE_E911, this) {
                    participantChangeListener.stopE911OnParticipant()
                }

                return
            }
            if (viewModel.participantInSession?.disconnected == true) {
                openDialog(AddressHandleStatus.NOT_RETAINED_ON_CLOSE_E911, this) {
                    participantChangeListener.stopE911OnParticipant()
                }
                return
            }
            // getAddress trims, strips diacritics and truncates, so a stored address differing
            // only in surrounding spaces compares equal here.
            val address = getAddress()
            // Compared with equals against the selected participant's stored address. A null
            // stored address never equals the non-null form address, so it triggers the SAVE
            // prompt.
            if (address != viewModel.participantInSession!!.participant?.address) {
                openDialog(AddressHandleStatus.SAVE_ON_CLOSE_E911, this) {
                    participantChangeListener.stopE911OnParticipant()
                    dialog.dismiss()
                }
                return
            } else {
                participantChangeListener.stopE911OnParticipant()
                dialog.dismiss()
                return
            }
        }
        participantChangeListener.stopE911OnParticipant()
        dialog.dismiss()
    }

    /**
     * True if any of street number, street name, city, state or zip has non-whitespace text.
     * Additional details and location are ignored, since location always holds a default label.
     */
    private fun hasAddress(): Boolean {
        if (binding.e911StrtNumInput.text.toString().isNotBlank() ||
            binding.e911StrtNameInput.text.toString().isNotBlank() ||
            binding.e911CityInput.text.toString().isNotBlank() ||
            binding.e911StateInput.text.toString().isNotBlank() ||
            binding.e911ZipcodeInput.text.toString().isNotBlank()
        ) {
            return true
        }
        return false
    }

    /**
     * Retrieve address for all participant in session.
     */
    private fun requestAllAddresses() {
        val conferenceSessionInfo = ConferenceSessionInfo(PexipApi.Conference.sessionToken,
            PexipApi.Conference.conferenceName, "https://" + PexipApi.Conference.referer)
        viewModel.requestAllAddresses(conferenceSessionInfo)
    }

    /**
     * Only the exact label "USA" shows the pre-validate button, stop section, callback number,
     * request button and divider. Any other text, including partial typing, hides them and
     * switches to the non-US help text.
     */
    private fun listenOnLocationChange() = binding.e911LocInput.addTextChangedListener(object: TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(text: Editable?) {
            if (text.toString() == "USA") {
                displayE911ForUSLocation()
                binding.e911PreValidateAddrBtn.visibility = View.VISIBLE
                binding.e911StopSection.visibility = View.VISIBLE
                binding.e911CallbackNumInputLayout.visibility = View.VISIBLE
                binding.e911RequestEmergencyNumBtn.visibility = View.VISIBLE
                binding.e911SolidLine.visibility = View.VISIBLE
            } else {
                displayE911ForNoneUSLocation()
                binding.e911PreValidateAddrBtn.visibility = View.GONE
                binding.e911StopSection.visibility = View.GONE
                binding.e911CallbackNumInputLayout.visibility = View.GONE
                binding.e911RequestEmergencyNumBtn.visibility = View.GONE
                binding.e911SolidLine.visibility = View.GONE
            }
        }
    })

    /**
     * Handles picking a participant. With no participant yet, it switches at once when the form is
     * empty, or asks first when address text would be overwritten. Picking a different participant
     * while the current one is disconnected asks whether to retain. Otherwise the SAVE prompt
     * appears only when the form differs from the current participant's stored address. Picking
     * the current participant only resets the shown name.
     */
    private fun listenOnParticipantSelected() = binding.e911ParticipantInput.setOnItemClickListener { parent, _, position, _ ->
        val virtualCareParticipant = parent?.getItemAtPosition(position) as VirtualCareParticipant
        // Prefers the view model's participantManager entry for this uuid and falls back to the
        // clicked item when the manager has no entry.
        var selectedParticipant = viewModel.participantManager.find(virtualCareParticipant.uuid)
        if (selectedParticipant == null) {
            selectedParticipant = virtualCareParticipant
        }
        // Replaces the text the dropdown inserted on selection with the participant's E911 display
        // name.
        binding.e911ParticipantInput.setText(selectedParticipant.getE911DisplayName(), false)
        if (viewModel.participantInSession?.participant == null) {
            // update participant's address only for new participant
            if (hasAddress()) {
                openDialog(AddressHandleStatus.NOT_SAVED_ON_NEW_GUEST, this) {
                    Log.d(TAG, "populate new participant address")
                    viewModel.participantInSession?.participant = selectedParticipant
                    viewModel.participantInSession?.disconnected = false
                    populateParticipantAddress(selectedParticipant)
                }
            } else {
                viewModel.participantInSession?.participant = selectedParticipant
                viewModel.participantInSession?.disconnected = false
                populateParticipantAddress(selectedParticipant)
            }
        } else if (viewModel.participantInSession?.participant?.uuid != selectedParticipant.uuid) {
            // prompt box when select a different participant
            if (viewModel.participantInSession?.disconnected == true) {
                if (hasAddress()) {
                    // needRetain false keeps the previous participant and puts that participant's
                    // name back in the picker.
                    openDialog(AddressHandleStatus.NOT_RETAINED_ON_NEW_GUEST, this) { needRetain ->
                        if (needRetain) {
                            viewModel.participantInSession?.participant = selectedParticipant
                            viewModel.participantInSession?.disconnected = false
                            populateParticipantAddress(selectedParticipant)
                        } else {
                            binding.e911ParticipantInput.setText(viewModel.participantInSession?.participant?.getE911DisplayName(), false)
                        }
                    }
                }
            } else {
                if (hasAddress()) {
                    val address = getAddress()
                    if (address != viewModel.participantInSession?.participant?.address) {
                        // The switch happens only in the dialog's callback, after the user
                        // responds to the SAVE prompt.
                        openDialog(AddressHandleStatus.SAVE_ON_NEW_GUEST, this) {
                            Log.d(TAG, "update participant in session")
                            viewModel.participantInSession?.participant = selectedParticipant
                            populateParticipantAddress(selectedParticipant)
                        }
                    } else {
                        Log.d(TAG, "update participant in session")
                        viewModel.participantInSession?.participant = selectedParticipant
                        populateParticipantAddress(selectedParticipant)
                    }
                } else {
                    Log.d(TAG, "update participant in session")
                    viewModel.participantInSession?.participant = selectedParticipant
                    populateParticipantAddress(selectedParticipant)
                }
            }
        }
    }

    /**
     * Sends the form's address exactly as getAddress reads it, with the current session info. The
     * result comes back through observeOnPreValidateAddress.
     */
    private fun listenOnPreValidateAddress() = binding.e911PreValidateAddrBtn.setOnClickListener {
        val conferenceSessionInfo = ConferenceSessionInfo(PexipApi.Conference.sessionToken,
            PexipApi.Conference.conferenceName, "https://" + PexipApi.Conference.referer)
        viewModel.preValidateAddress(conferenceSessionInfo, getAddress())
    }

    /**
     * Observe when new participant is added
     */
    private fun observeOnParticipantAdd() {
        // Each added participant makes the picker visible and rebuilds its adapter from the
        // listener's current list. The selected text is not changed.
        participantChangeListener.participantAddLiveData.observe(viewLifecycleOwner) {
            // add new participant to drop-down menu
            binding.e911ParticipantInputLayout.visibility = View.VISIBLE
            var participantAdapter = VirtualCareParticipantArrayAdapter(requireContext(), R.layout.list_item,
                participantChangeListener.participantList)
            binding.e911ParticipantInput.setAdapter(participantAdapter)
        }
    }

    /**
     * Observe when participant's attribute is updated.
     */
    private fun observeOnParticipantUpdate() {
        // Rebuilds the adapter so changed attributes, such as a new display name, show in the
        // list.
        participantChangeListener.participantUpdateLiveData.observe(viewLifecycleOwner) {
            Log.d(TAG, "participant is updated: ${it.uuid}")
            // refresh participant list
            var participantAdapter = VirtualCareParticipantArrayAdapter(requireContext(), R.layout.list_item,
                participantChangeListener.participantList)
            binding.e911ParticipantInput.setAdapter(participantAdapter)
        }
    }

    /**
     * Observe when a participant is deleted.
     *  update disconnect flag when the participant corresponding to viewModel is deleted.
     */
    private fun observeOnParticipantDelete() {
        // When the deleted uuid is the selected participant, a notice opens, the session is marked
        // disconnected and the selection is cleared. The picker hides once no participants remain.
        // The adapter is then rebuilt from the remaining list.
        participantChangeListener.participantDeleteLiveData.observe(viewLifecycleOwner) {
            val uuid = it.uuid
            if (uuid == viewModel.participantInSession?.participant?.uuid) {
                // Prompt a dialog to notify the current participant is disconnected.
                openDialogForDisconnectedParticipant(it.name)
                viewModel.participantInSession?.disconnected = true
            }
            if (participantChangeListener.participantList.size == 0) {
                binding.e911ParticipantInputLayout.visibility = View.GONE
            }
            viewModel.participantInSession?.participant?.uuid?.let { sessionUuid ->
                if (sessionUuid == it.uuid) {
                    // no selected participant
                    viewModel.participantInSession?.participant = null
                }
            }
            var participantAdapter = VirtualCareParticipantArrayAdapter(requireContext(), R.layout.list_item,
                participantChangeListener.participantList)
            binding.e911ParticipantInput.setAdapter(participantAdapter)
        }
    }

    /**
     * Listener to request all address
     */
    private fun observeOnRequestAllAddresses() {
        // The local list is read once, when this observer is registered.
        val participantList = participantChangeListener.participantList
        // Server results come first in the merge, and distinctBy keeps the first entry per uuid,
        // so the server copy wins. For example, server [A(uuid1)] plus local [A'(uuid1), B(uuid2)]
        // gives [A, B]. The merged list is written back to the listener, and the first entry
        // becomes the selected, connected participant.
        viewModel.requestAllAddressesResult().observe(viewLifecycleOwner) { participantLst ->
            val localParticipantList = participantLst + participantList
            val uniqueParticipantList = localParticipantList.distinctBy { it.uuid }
            participantChangeListener.participantList = uniqueParticipantList.toMutableList()
            val participantAdapter = VirtualCareParticipantArrayAdapter( requireContext(), R.layout.list_item,
                uniqueParticipantList)
            binding.e911ParticipantInput.setAdapter(participantAdapter)
            if (uniqueParticipantList.isNotEmpty()) {
                val defaultParticipant = uniqueParticipantList[0]
                // show the default participant -- the first participant
                binding.e911ParticipantInput.setText(defaultParticipant.getE911DisplayName(), false)
                // Put the default participant onto the list of participant on record
                viewModel.participantInSession = ParticipantInSession(defaultParticipant, false)
                Log.d(TAG, "set in session: ${defaultParticipant.address}")
                // Fill the default participant's address
                if (defaultParticipant.address != null) {
                    populateParticipantAddress(defaultParticipant)
                }
            }
        }

        // A null progress value leaves the spinner as it is.
        viewModel.requestAllAddressesInProgress().observe(viewLifecycleOwner) { progress ->
            progress?.let {
                if (it) {
                    binding.e911InProgress.visibility = View.VISIBLE
                } else {
                    binding.e911InProgress.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reads the address before calling the view model and fills every field from that value inside
     * the callback, which receives no data. A null address empties the fields, and a missing
     * country falls back to "USA" before conversion to a label. The spinner shown here is hidden
     * in the callback.
     */
    private fun populateParticipantAddress(participant: VirtualCareParticipant) {
        val address = participant.address
        binding.e911InProgress.visibility = View.VISIBLE
        viewModel.requestParticipantAddress(participant) {
            binding.e911StrtNumInput.setText(address?.houseNumber)
            binding.e911StrtNameInput.setText(address?.streetName)
            binding.e911AddDetailInput.setText(address?.additionalDetails)
            binding.e911CityInput.setText(address?.city)
            binding.e911StateInput.setText(address?.state, false)
            binding.e911ZipcodeInput.setText(address?.zipCode)
            val country = address?.country?: "USA"
            binding.e911LocInput.setText(AddressUtils.getLocationLabel(requireContext(), country), false)
            binding.e911InProgress.visibility = View.GONE
        }
    }

    /**
     * The listener of pre-validating address
     */
    private fun observeOnPreValidateAddress() = with(viewModel) {
        // A nonzero status means the address is invalid. Status 0 with message "success" means
        // validated. Status 0 with any other message is treated as the 911 service being
        // unavailable.
        preValidateAddressResult().observe(viewLifecycleOwner) {
            if (it.status != 0) {
                openDialog(PreValidateAddressStatus.INVALID)
            } else {
                if (it.message == "success") {
                    openDialog(PreValidateAddressStatus.VALIDATED)
                } else {
                    openDialog(PreValidateAddressStatus.THE_911_SERVICE_UNAVAILABLE)
                }
            }
        }

        preValidateAddressInProgress().observe(viewLifecycleOwner) { inProgress ->
            inProgress?.let {
                if (it) {
                    binding.e911InProgress.visibility = View.VISIBLE
                } else {
                    binding.e911InProgress.visibility = View.GONE
                }
            }
        }

        // Errors arrive as text and are matched against the localized resource strings. Any text
        // that matches none of them opens the generic ERROR result.
        preValidateAddressError().observe(viewLifecycleOwner) {
            when (it) {
                getString(R.string.e911_address_required_fields_missing) -> {
                    openDialog(PreValidateAddressStatus.MISSING_REQUIRED_FIELDS)
                }

                getString(R.string.e911_service_unavailable) -> {
                    openDialog(PreValidateAddressStatus.THE_911_SERVICE_UNAVAILABLE)
                }

                getString(R.string.e911_address_invalid) -> {
                    openDialog(PreValidateAddressStatus.INVALID)
                }

                getString(R.string.e911_pre_validation_unavailable) -> {
                    openDialog(PreValidateAddressStatus.VALIDATION_SERVICE_UNAVAILABLE)
                }

                else -> {
                    openDialog(PreValidateAddressStatus.ERROR)
                }
            }
        }
    }

    /**
     * Sets the button state for the initial text, then re-checks it each time formatPhoneNumber
     * reports a change.
     */
    private fun listenOnCallbackNumberInput() {
        val requestEmergencyContactBtn = binding.e911RequestEmergencyNumBtn
        val callbackNumberInput = binding.e911CallbackNumInput
        // by default, disable request emergency num btn
        enableRequestEmergencyContactBtn(requestEmergencyContactBtn, callbackNumberInput.text)
        callbackNumberInput.formatPhoneNumber {
            enableRequestEmergencyContactBtn(requestEmergencyContactBtn, callbackNumberInput.text)
        }
    }

    /**
     * Make request emergency contact number button clickable if input call back number meets requirement,
     * make it disable otherwise.
     */
    private fun enableRequestEmergencyContactBtn(enabledButton: AppCompatButton, s: Editable?) {
        // isNullOrBlank already covers the empty case. Null, "" and "   " all disable the button,
        // while "5" enables it.
        val disableBtn = s.isNullOrBlank() || s.isEmpty()
        enabledButton.isEnabled = !disableBtn
        if (disableBtn) {
            enabledButton.setBackgroundResource(R.drawable.e911_form_btn_disabled)
            enabledButton.setTextColor(requireContext().getColor(R.color.e911_btn_disabled_text_color))
        } else {
            enabledButton.setBackgroundResource(R.drawable.e911_form_btn)
            enabledButton.setTextColor(requireContext().getColor(R.color.white))
        }
    }

    private fun listenOnRequestEmergencyContact() = binding.e911RequestEmergencyNumBtn.setOnClickListener {
        // Built from the raw field text in positional order: street number, street name, details,
        // city, state, zip, location label, callback number. Unlike getAddress, the text is not
        // trimmed, stripped of diacritics or truncated, and the location label is not converted.
        val emergencyContact = EmergencyContact(binding.e911StrtNumInput.text.toString(),
            binding.e911StrtNameInput.text.toString(), binding.e911AddDetailInput.text.toString(),
            binding.e911CityInput.text.toString(), binding.e911StateInput.text.toString(),
            binding.e911ZipcodeInput.text.toString(), binding.e911LocInput.text.toString(),
            PhoneNumberUtils.normalizeNumber(binding.e911CallbackNumInput.text.toString())
        )
        val conferenceSessionInfo = ConferenceSessionInfo(PexipApi.Conference.sessionToken,
            PexipApi.Conference.conferenceName, "https://" + PexipApi.Conference.referer)
        viewModel.requestEmergencyContact(conferenceSessionInfo, emergencyContact)
    }

    private fun observeOnRequestEmergencyContact() = with(viewModel) {
        // A contact is shown only for status 0, message "success" and a non-null transferNumber.
        // Success without a number opens nothing. Status 0 with another message means the service
        // is unavailable, and any nonzero status means the input is invalid.
        requestEmergencyContactResult().observe(viewLifecycleOwner) {
            if (it.status == 0) {
                if (it.message == "success") {
                    if (it.transferNumber != null) {
                        openDialog(RequestEmergencyContactStatus.CONTACT_FOUND, it.transferNumber)
                    }
                } else {
                    openDialog(RequestEmergencyContactStatus.SERVICE_UNAVAILABLE)
                }
            } else {
                openDialog(RequestEmergencyContactStatus.INPUT_INVALID)
            }
        }

        requestEmergencyContactInProgress().observe(viewLifecycleOwner) { inProgress ->
            inProgress?.let {
                if (it) {
                    binding.e911InProgress.visibility = View.VISIBLE
                } else {
                    binding.e911InProgress.visibility = View.GONE
                }
            }
        }

        // Matching uses localized strings, as for pre-validation. The invalid-address and
        // pre-validation-unavailable cases are not distinguished here and fall into ERROR.
        requestEmergencyContactError().observe(viewLifecycleOwner) {
            when (it) {
                getString(R.string.e911_address_required_fields_missing) -> {
                    openDialog(RequestEmergencyContactStatus.MISSING_REQUIRED_FIELDS)
                }

                getString(R.string.e911_service_unavailable) -> {
                    openDialog(RequestEmergencyContactStatus.SERVICE_UNAVAILABLE)
                }

                else -> {
                    openDialog(RequestEmergencyContactStatus.ERROR)
                }
            }
        }
    }

    private fun observeOnSaveParticipantAddress() {
        viewModel.saveParticipantAddressInProgress().observe(viewLifecycleOwner) { inProgress ->
            inProgress?.let {
                if (it) {
                    binding.e911InProgress.visibility = View.VISIBLE
                } else {
                    binding.e911InProgress.visibility = View.GONE
                }
            }
        }

        // The emitted value is a function, and it runs once the user acts on the SAVE_ERROR
        // dialog, whatever Boolean the dialog reports.
        viewModel.saveParticipantAddressError().observe(viewLifecycleOwner) {
            openDialog(AddressHandleStatus.SAVE_ERROR, this) { _ ->
                it()
            }
        }
    }

    /**
     * Open a dialog to display the result of pre-validateing address.
     */
    private fun openDialog(status: PreValidateAddressStatus) {
        // The result-type entry tells E911ResultDialogFragment which kind of result it shows. The
        // status is passed as a Serializable under a literal key, together with the ECRC number.
        val bundle = Bundle()
        bundle.putString(getString(R.string.e911_result_type_key), getString(R.string.e911_pre_validate_address_result))
        bundle.putSerializable("PreValidateAddressStatus", status)
        bundle.putString(getString(R.string.ecrc_number_key), viewModel.ecrcNumber)
        val orderDialog = E911ResultDialogFragment()
        orderDialog.arguments = bundle
        // When the result dialog closes, focus returns to the pre-validate button for
        // accessibility.
        orderDialog.setOnCloseListener(object: E911ResultDialogFragment.OnCloseListener {
            override fun accessibilityOnBtnPressed() {
                binding.e911PreValidateAddrBtn.focus()
            }
        })
        orderDialog.show(requireActivity().supportFragmentManager, "E911ResultDialogFragment")
    }

    /**
     * Open a dialog to display the result of request emergency contact
     */
    private fun openDialog(status: RequestEmergencyContactStatus, transferNumber: String = "") {
        val bundle = Bundle()
        bundle.putString(getString(R.string.e911_result_type_key), getString(R.string.e911_request_emergency_contact_result))
        bundle.putSerializable("RequestEmergencyContactStatus", status)
        bundle.putString(getString(R.string.e911_transfer_number_key), transferNumber)
        bundle.putString(getString(R.string.ecrc_number_key), viewModel.ecrcNumber)
        // The contact expiration time from the view model, in milliseconds, goes to the result
        // dialog with the number.
        bundle.putLong(getString(R.string.e911_contact_expiration_time_key), viewModel.e911ContactExpirationTimeMs)
        val orderDialog = E911ResultDialogFragment()
        orderDialog.arguments = bundle
        // When this result dialog closes, focus returns to the request button.
        orderDialog.setOnCloseListener(object : E911ResultDialogFragment.OnCloseListener {
            override fun accessibilityOnBtnPressed() {
                binding.e911RequestEmergencyNumBtn.focus()
            }
        })
        orderDialog.show(requireActivity().supportFragmentManager, "E911ResultDialogFragment")
    }

    /**
     * Open a dialog to display the state of save participant's address.
     */
    private fun openDialog(status: AddressHandleStatus,
                           e911Dialog: E911FormDialogFragment,
                           afterAction: (Boolean) -> Unit) {
        val bundle = Bundle()
        bundle.putSerializable("AddressHandleStatus", status)
        // The participant name may be null when no participant is selected, as in the NOT_SAVED
        // prompts.
        val participantName = viewModel.participantInSession?.participant?.name
        bundle.putString(getString(R.string.e911_participant_name_key), participantName)
        val saveAddressDialog = E911SaveAddressDialogFragment()
        saveAddressDialog.arguments = bundle
        saveAddressDialog.onActionListener = E911FormActionListener(afterAction, e911Dialog, status, this)
        saveAddressDialog.show(requireActivity().supportFragmentManager, "E911SaveAddressDialogFragment")
    }

    /**
     * Open a dialog to display the state of participant's leaving.
     */
    private fun openDialogForDisconnectedParticipant(participantName: String) {
        // This notice has no status entry and no close listener. It carries only the result type
        // and the departed participant's name.
        val bundle = Bundle()
        bundle.putString(getString(R.string.e911_result_type_key), getString(R.string.e911_participant_disconnected))
        bundle.putString(getString(R.string.e911_participant_key), participantName)
        val orderDialog = E911ResultDialogFragment()
        orderDialog.arguments = bundle
        orderDialog.show(requireActivity().supportFragmentManager, "E911ResultDialogFragment")
    }

    /**
     * US layout: required markers on the address hints, centered instruction and help text, the
     * bullet list below it, and a visible information title.
     */
    private fun displayE911ForUSLocation() {
        setAddressFields(REQUIRED_IND)
        binding.e911EmergencyInstruction.text = Html.fromHtml(getString(R.string.e911_emergency_instruction), Html.FROM_HTML_MODE_LEGACY)
        binding.e911EmergencyHelp.gravity = Gravity.CENTER
        binding.e911EmergencyHelp.text = Html.fromHtml(getString(R.string.e911_emergency_help, viewModel.ecrcNumber), Html.FROM_HTML_MODE_LEGACY)
        binding.e911EmergencyHelpBullets.gravity = Gravity.START
        binding.e911EmergencyHelpBullets.text = bullets()
        binding.e911InformationTitle.visibility = View.VISIBLE
    }

    /**
     * Non-US layout: the address hints lose the required marker. The bullet list moves into the
     * help view, and the bullets view instead shows the ECRC number centered, in bold red at 30dp
     * via AbsoluteSizeSpan with dip true. The 80px bottom padding set here is not reset by
     * displayE911ForUSLocation.
     */
    private fun displayE911ForNoneUSLocation() {
        setAddressFields()
        binding.e911InformationTitle.visibility = View.GONE
        binding.e911EmergencyInstruction.text = Html.fromHtml(getString(R.string.e911_emergency_instr_none_us),
            Html.FROM_HTML_MODE_LEGACY)

        binding.e911EmergencyHelp.gravity = Gravity.START
        binding.e911EmergencyHelp.text = bullets()

        binding.e911EmergencyHelpBullets.gravity = Gravity.CENTER
        binding.e911EmergencyHelpBullets.setPadding(0, 0, 0,80)
        val emergencyHelpNumber = SpannableString(getString(R.string.e911_emergency_help_number, viewModel.ecrcNumber))
        emergencyHelpNumber.setSpan(ForegroundColorSpan(Color.RED), 0, emergencyHelpNumber.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        emergencyHelpNumber.setSpan(StyleSpan(Typeface.BOLD), 0, emergencyHelpNumber.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        emergencyHelpNumber.setSpan(AbsoluteSizeSpan(30, true), 0, emergencyHelpNumber.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.e911EmergencyHelpBullets.text = emergencyHelpNumber
    }

    /**
     * Each hint is HTML. An empty prefix gives plain hints, while REQUIRED_IND adds a red
     * asterisk.
     */
    private fun setAddressFields(requiredIndHtml: String = "") {
        binding.e911StrtNumInputLayout.hint = Html.fromHtml(requiredIndHtml
            + requireContext().getString(R.string.e911_strt_num_hint), Html.FROM_HTML_MODE_LEGACY)
        binding.e911StrtNameInputLayout.hint = Html.fromHtml(requiredIndHtml
            + requireContext().getString(R.string.e911_strt_name_hint), Html.FROM_HTML_MODE_LEGACY)
        binding.e911CityInputLayout.hint = Html.fromHtml(requiredIndHtml
            + requireContext().getString(R.string.e911_city_hint), Html.FROM_HTML_MODE_LEGACY)
        binding.e911StateInputLayout.hint = Html.fromHtml(requiredIndHtml
            + requireContext().getString(R.string.e911_state_hint), Html.FROM_HTML_MODE_LEGACY)
        binding.e911ZipcodeInputLayout.hint = Html.fromHtml(requiredIndHtml
            + requireContext().getString(R.string.e911_zipcode_hint), Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Free-text fields are stripped of diacritics and trimmed. House number and street name are
     * also cut to integer resource limits. The location label is converted to its stored value by
     * AddressUtils.getLocationValue. For example, "  12 Main  " becomes "12 Main".
     */
    internal fun getAddress(): Address = Address(
        houseNumber = binding.e911StrtNumInput.text.toString()
            .undiacritics().trim().take(resources.getInteger(R.integer.house_number_max_size)),
        streetName = binding.e911StrtNameInput.text.toString()
            .undiacritics().trim().take(resources.getInteger(R.integer.street_name_max_size)),
        additionalDetails = binding.e911AddDetailInput.text.toString().undiacritics().trim(),
        city = binding.e911CityInput.text.toString().undiacritics().trim(),
        state = binding.e911StateInput.text.toString().undiacritics().trim(),
        zipCode = binding.e911ZipcodeInput.text.toString().undiacritics().trim(),
        country = AddressUtils.getLocationValue(requireContext(), binding.e911LocInput.text.toString().trim())
    )

    /**
     * Checks both fields in full before combining the results, so the state and location errors
     * can show at the same time. A valid field has its error cleared.
     */
    internal fun isStateAndCountryValid(): Boolean {
        return with(binding) {
            val vStateCode = AddressUtils.isStateValid(requireContext(), e911StateInput.text.toString().trim())
            if (!vStateCode) {
                e911StateInputLayout.error = resources.getString(R.string.e911_address_state_code_error)
            } else {
                e911StateInputLayout.error = null
            }
            val vLocationCode = AddressUtils.isCountryValid(requireContext(), e911LocInput.text.toString().trim())
            if (!vLocationCode) {
                e911LocInputLayout.error = resources.getString(R.string.e911_address_location_code_error)
            } else {
                e911LocInputLayout.error = null
            }
            vStateCode && vLocationCode
        }
    }

    /**
     * Shows each participant by its E911 display name.
     */
    class VirtualCareParticipantArrayAdapter(
        context: Context,
        resource: Int,
        objects: List<VirtualCareParticipant>,
    ) : ArrayAdapter<VirtualCareParticipant>(context, resource, objects) {
        /**
         * Casts the row from super.getView to a TextView, which assumes list_item is a plain
         * TextView. Only the displayed text is replaced with the E911 display name.
         */
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            val displayValue = super.getView(
                position,
                convertView,
                parent
            ) as TextView
            getItem(position)?.let { item ->
                displayValue.text = item.getE911DisplayName()
            }
            return displayValue
        }
    }

    companion object {
        /**
         * An HTML red asterisk prefix. Html.fromHtml parses it together with each hint string.
         */
        private const val REQUIRED_IND = "<font color='#FF0000'>* </font>"
        /**
         * Log tag shared by the Timber and Log calls in this fragment.
         */
        const val TAG = "E911FormDialogFragment"
    }
}
