/*
 * Backs an emergency address form. It rejects blank required fields, asks the E911 service to
 * pre-validate an address or request an emergency contact, and reports progress, result and error
 * on separate LiveData streams for the screen to observe. When either E911 call succeeds and
 * participantInSession holds a participant, the same address is saved through VsisService and then
 * written into ParticipantManager. Other entry points load one or all participants' addresses from
 * VSIS into ParticipantManager, and a debounced fuzzy location search posts its responses to
 * searchResults. All work runs in viewModelScope, so it is cancelled when the ViewModel is
 * cleared.
 */
package gov.va.vamf.vavideoconnect.ui.e911

import android.util.Log
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.EmergencyContact
import gov.va.vamf.vavideoconnect.hilt.ResourcesProvider
import gov.va.vamf.vavideoconnect.services.api.e911.E911Service
import gov.va.vamf.vavideoconnect.services.api.location.LocationService
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.services.api.vsis.utils.ParticipantInSession
import gov.va.vamf.vavideoconnect.services.config.ConfigService
import gov.va.vamf.vavideoconnect.services.retrofit.e911.E911ServiceResult
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchParams
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchRequest
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchResponse
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.utils.SingleLiveEvent
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

@HiltViewModel
class E911FormViewModel @Inject constructor(
    var vsisService: VsisService,
    var e911Service: E911Service,
    val participantManager: ParticipantManager
) : ViewModel(), LifecycleObserver {

    companion object {
        const val TAG = "E911FormViewModel"
    }

    /**
     * Field-injected after construction, as are configService and locationService; reading any of
     * them before injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var resourcesProvider: ResourcesProvider

    @Inject
    lateinit var configService: ConfigService

    @Inject
    lateinit var locationService: LocationService

    /**
     * Set from outside this class. While it is null or has no participant, successful E911 calls
     * skip the VSIS address save, and saveParticipantAddress does nothing beyond toggling its
     * progress flag.
     */
    var participantInSession: ParticipantInSession? = null

    /**
     * Re-read from config on every access; the string resource supplies the fallback when the
     * config has no value under the key.
     */
    val ecrcNumber: String
        get() = configService.getStringValue(
            resourcesProvider.getString(R.string.ecrc_number_key),
            resourcesProvider.getString(R.string.ecrc_default_number)
        )

    /**
     * Holds only the most recent fuzzy search, so cancelSearch can stop a pending search when a
     * newer query arrives.
     */
    private lateinit var searchJob: Job

    /**
     * The default comes from a string resource and is parsed with toLong, so a non-numeric
     * resource throws NumberFormatException on access.
     */
    val e911ContactExpirationTimeMs: Long
        get() = configService.getLongValue(
            resourcesProvider.getString(R.string.e911_contact_expiration_time_key),
            resourcesProvider.getString(R.string.e911_contact_expiration_time_default).toLong()
        )

    private val _preValidateAddressInProgress = SingleLiveEvent<Boolean>()
    private val _preValidateAddressResult = SingleLiveEvent<E911ServiceResult>()
    private val _preValidateAddressError = SingleLiveEvent<String>()

    private val _requestEmergencyContactInProgress = SingleLiveEvent<Boolean>()
    private val _requestEmergencyContactResult = SingleLiveEvent<E911ServiceResult>()
    private val _requestEmergencyContactError = SingleLiveEvent<String>()

    private val _requestAllAddressesResult = SingleLiveEvent<List<VirtualCareParticipant>>()
    private val _requestAllAddressesInProgress = SingleLiveEvent<Boolean>()

    /**
     * Carries the callback that would have run on success, so the observer receives that action
     * when a save fails.
     */
    private val _saveParticipantAddressError = SingleLiveEvent<() -> Unit>()
    private val _saveParticipantAddressInProgress = SingleLiveEvent<Boolean>()

    private val searchResults = MutableLiveData<FuzzySearchResponse?>()

    /**
     * Wait before each fuzzy search request. It starts at 500 ms and only grows, by 100 ms per
     * failed search, up to MAX_DEBOUNCE_TIME; nothing shown lowers it again.
     */
    private var debounceTime = 500L

    private val MAX_DEBOUNCE_TIME = 1500L

    fun preValidateAddress(conferenceSessionInfo: ConferenceSessionInfo, address: Address) {
        // A null field passes this check; only a field that is present but blank is rejected, and
        // then no network call is made.
        if (address.houseNumber?.isBlank() == true || address.streetName?.isBlank() == true || address.city?.isBlank() == true
            || address.state?.isBlank() == true || address.zipCode?.isBlank() == true
        ) {
            // Validate that no given field is empty.
            _preValidateAddressError.postValue("Complete required fields")
            return
        }

        viewModelScope.launch(Dispatchers.Main) {
            _preValidateAddressInProgress.postValue(true)
            try {
                // Once the response arrives, in-progress is cleared before the branches below, so
                // every outcome except an exception ends with it false.
                val response = e911Service.preValidateAddress(conferenceSessionInfo, address)
                _preValidateAddressInProgress.postValue(false)
                when {
                    response.isSuccessful -> {
                        val westErrorKey = response.body()?.westErrorKey

                        // The HTTP status alone is not enough. Only the body's westErrorKey
                        // "success" counts as valid. "not_in_coverage" maps to the
                        // service-unavailable text, and any other key, including a missing body,
                        // maps to the invalid-address text.
                        if (westErrorKey == "success") {
                            _preValidateAddressResult.postValue(response.body())
                            // The saved address is the one the user typed, not anything from the
                            // response, and the empty callback means a successful save triggers
                            // nothing further here.
                            participantInSession?.let {
                                if (it.participant != null) {
                                    // update the users address if added
                                    saveParticipantAddress(conferenceSessionInfo, address) { }
                                }
                            }
                        } else if (westErrorKey == "not_in_coverage") {
                            _preValidateAddressError.postValue(
                                resourcesProvider.getString(R.string.e911_service_unavailable)
                            )
                        } else {
                            _preValidateAddressError.postValue(
                                resourcesProvider.getString(R.string.e911_address_invalid)
                            )
                        }
                    }
                    response.code() == 404 -> {
                        _preValidateAddressError.postValue(
                            resourcesProvider.getString(R.string.e911_pre_validation_unavailable)
                        )
                    }
                    // 404 and codes 500 through 600 share the pre-validation-unavailable message;
                    // any other unsuccessful code falls to the generic branch below.
                    response.code() in 500..600 -> {
                        _preValidateAddressError.postValue(
                            resourcesProvider.getString(R.string.e911_pre_validation_unavailable)
                        )
                    }
                    else -> {
                        // Reading errorBody().string() is a blocking read, so it goes to the IO
                        // dispatcher while the error text is posted right away.
                        launch(Dispatchers.IO) {
                            Log.e(TAG, "Pre validate address response error: ${response.errorBody()?.string()}")
                        }
                        // For example, a 400 response is reported to the user as "400 error".
                        _preValidateAddressError.postValue("${response.code()} error")
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, exception.stackTraceToString())
                _preValidateAddressInProgress.postValue(false)
                _preValidateAddressError.postValue(exception.localizedMessage)
            }
        }
    }

    fun requestEmergencyContact(
        conferenceSessionInfo: ConferenceSessionInfo,
        emergencyContact: EmergencyContact
    ) {
        // EmergencyContact fields are read as non-null strings here, so only blank values are
        // rejected, unlike the null-tolerant check in preValidateAddress.
        if (emergencyContact.houseNumber.isBlank() || emergencyContact.streetName.isBlank() || emergencyContact.city.isBlank()
            || emergencyContact.state.isBlank() || emergencyContact.zipCode.isBlank()
        ) {
            // Validate that no field is empty.
            _requestEmergencyContactError.postValue("Complete required fields")
            return
        }

        viewModelScope.launch(Dispatchers.Main) {
            _requestEmergencyContactInProgress.postValue(true)
            try {
                val response =
                    e911Service.requestEmergencyContact(conferenceSessionInfo, emergencyContact)

                // Unlike preValidateAddress, there is no westErrorKey check here: any successful
                // HTTP response is posted as the result.
                when {
                    response.isSuccessful -> {
                        _requestEmergencyContactResult.postValue(response.body())
                        participantInSession?.let {
                            // The contact's fields are copied positionally into an Address, so the
                            // order must match the Address constructor.
                            if (it.participant != null) {
                                // update the users address if added
                                saveParticipantAddress(
                                    conferenceSessionInfo,
                                    Address(
                                        emergencyContact.houseNumber,
                                        emergencyContact.streetName,
                                        emergencyContact.additionalDetail,
                                        emergencyContact.city,
                                        emergencyContact.state,
                                        emergencyContact.zipCode,
                                        emergencyContact.country,
                                        emergencyContact.forceCsz
                                    )
                                ) { }
                            }
                        }
                        // In-progress is cleared separately in each branch rather than in a
                        // finally block, so a new branch must clear it too.
                        _requestEmergencyContactInProgress.postValue(false)
                    }
                    response.code() == 404 -> {
                        _requestEmergencyContactInProgress.postValue(false)
                        _requestEmergencyContactError.postValue("Service unavailable")
                    }
                    response.code() in 500..600 -> {
                        _requestEmergencyContactInProgress.postValue(false)
                        _requestEmergencyContactError.postValue("Service unavailable")
                    }
                    else -> {
                        _requestEmergencyContactInProgress.postValue(false)
                        launch(Dispatchers.IO) {
                            Log.e(TAG, "Request emergency contact response error: ${response.errorBody()?.string()}")
                        }
                        _requestEmergencyContactError.postValue("${response.code()} error")
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, exception.stackTraceToString())
                _requestEmergencyContactInProgress.postValue(false)
                _requestEmergencyContactError.postValue(exception.localizedMessage)
            }
        }
    }

    /**
     * Calls save address VSIS service.
     */
    fun saveParticipantAddress(
        conferenceSessionInfo: ConferenceSessionInfo,
        address: Address,
        setParticipant: () -> Unit
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            _saveParticipantAddressInProgress.postValue(true)
            try {
                // If no participant is set, nothing is sent, setParticipant never runs and no
                // error is posted; only the progress flag goes true and then false.
                val patientInfo = participantInSession?.participant
                patientInfo?.let {
                    val response = vsisService.saveParticipantAddress(
                        conferenceSessionInfo,
                        it.uuid,
                        address
                    )

                    when {
                        response.isSuccessful -> {
                            // The local participant store is updated only after VSIS accepts the
                            // save, keyed by the participant's uuid.
                            participantManager.updateAddress(it.uuid, address)
                            setParticipant()
                        }
                        else -> {
                            // Both an unsuccessful response and an exception post the same
                            // callback, so observers cannot tell the two failures apart.
                            _saveParticipantAddressError.postValue(setParticipant)
                        }
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, exception.stackTraceToString())
                _saveParticipantAddressError.postValue(setParticipant)
            } finally {
                _saveParticipantAddressInProgress.postValue(false)
            }
        }
    }

    fun saveParticipantAddress(address: Address, setParticipant: () -> Unit) {
        saveParticipantAddress(
            ConferenceSessionInfo(
                PexipApi.Conference.sessionToken,
                PexipApi.Conference.conferenceName,
                "https://${PexipApi.Conference.referer}"
            ), address, setParticipant
        )
    }

    /**
     * Requests all participant addresses and updates them in the participant manager.
     * Notifies with result.
     */
    fun requestAllAddresses(conferenceSessionInfo: ConferenceSessionInfo) {
        viewModelScope.launch(Dispatchers.Main) {
            _requestAllAddressesInProgress.postValue(true)
            try {
                val response = vsisService.requestAllAddresses(conferenceSessionInfo)
                when {
                    response.isSuccessful -> {
                        // 204 counts as success but has no body, so it is reported as an empty
                        // list rather than parsed.
                        if(response.code() == 204) {
                            // No content returned
                            _requestAllAddressesResult.postValue(listOf())
                        } else {
                            val participants = response.body()?.map {
                                // An entry without a patientSessionId is passed to updateAddress
                                // under an empty id.
                                val patientSessionId = it.patientSessionId ?: ""
                                // updateAddress yields a nullable participant. Null results are
                                // dropped by filterNotNull, so the posted list contains only
                                // participants it returned. A null body makes the posted value
                                // null.
                                participantManager.updateAddress(patientSessionId, it.address)
                            }?.filterNotNull()

                            _requestAllAddressesResult.postValue(participants)
                        }
                    }
                    else -> {
                        // A failed response and an exception both post an empty list, the same
                        // value as a 204, so observers see "no addresses" in every non-data case.
                        _requestAllAddressesResult.postValue(listOf())
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, exception.stackTraceToString())
                _requestAllAddressesResult.postValue(listOf())
            } finally {
                _requestAllAddressesInProgress.postValue(false)
            }
        }
    }

    /**
     * Requests a participant's address, updates it in the participant manager and then runs the action.
     */
    fun requestParticipantAddress(participant: VirtualCareParticipant, action: () -> Unit) {

        val conferenceSessionInfo =  ConferenceSessionInfo(
            PexipApi.Conference.sessionToken,
            PexipApi.Conference.conferenceName,
            "https://${PexipApi.Conference.referer}"
        )
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val response = vsisService.requestParticipantAddress(conferenceSessionInfo, participant.uuid)
                // 204 means no content
                if (response.isSuccessful && response.code() != 204) {
                    response.body()?.let {
                        participantManager.updateAddress(participant.uuid, it.address)
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, exception.stackTraceToString())
            } finally {
                // In finally, so action runs after success, failure, an exception, or cancellation
                // of the coroutine.
                action()
            }
        }
    }

    fun preValidateAddressInProgress(): LiveData<Boolean> {
        return _preValidateAddressInProgress
    }

    fun preValidateAddressResult(): LiveData<E911ServiceResult> {
        return _preValidateAddressResult
    }

    fun preValidateAddressError(): LiveData<String> {
        return _preValidateAddressError
    }

    fun requestEmergencyContactInProgress(): LiveData<Boolean> {
        return _requestEmergencyContactInProgress
    }

    fun requestEmergencyContactResult(): LiveData<E911ServiceResult> {
        return _requestEmergencyContactResult
    }

    fun requestEmergencyContactError(): LiveData<String> {
        return _requestEmergencyContactError
    }

    fun requestAllAddressesResult(): LiveData<List<VirtualCareParticipant>> {
        return _requestAllAddressesResult
    }

    fun requestAllAddressesInProgress(): LiveData<Boolean> {
        return _requestAllAddressesInProgress
    }

    fun saveParticipantAddressError(): LiveData<() -> Unit> {
        return _saveParticipantAddressError
    }

    fun saveParticipantAddressInProgress(): LiveData<Boolean> {
        return _saveParticipantAddressInProgress
    }

    fun getSearchResults() : LiveData<FuzzySearchResponse?> {
        return searchResults
    }

    fun fuzzySearch(query: String) {
        // Cancelling first means only the latest query can reach the network. Each keystroke
        // restarts the debounce wait, and a cancelled wait ends without posting anything.
        cancelSearch()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            delay(debounceTime)
            // The params are built with FuzzySearchParams defaults, and the query text is the only
            // value supplied from outside.
            val params = FuzzySearchParams()
            val request = FuzzySearchRequest(
                query,
                params
            )
            try {
                val response = locationService.fuzzySearch(
                    "https://${PexipApi.Conference.referer}",
                    request
                )
                if (response.isSuccessful) {
                    searchResults.postValue(response.body())
                } else {
                    searchResults.postValue(null)
                    increaseDebounceTime()
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Timber.tag(TAG).e(exception.stackTraceToString())
                // Posting null clears the previous results for observers, on a failure response as
                // well as on an exception.
                searchResults.postValue(null)
                increaseDebounceTime()
            }
        }
    }

    private fun increaseDebounceTime() {
        // For example, 500 becomes 600 after one failure and 800 after three, and from ten
        // failures on it stays at 1500.
        debounceTime = (debounceTime + 100).coerceAtMost(MAX_DEBOUNCE_TIME)
    }

    fun cancelSearch() {
        // The lateinit check is needed because cancelSearch can run before any search has been
        // launched.
        if (::searchJob.isInitialized) {
            searchJob.cancel()
        }
    }

}
