/*
 * Runs a debounced location search for patient entry. Each fuzzySearch call cancels the previous
 * job, waits debounceTime, then sends LocationService an optional coordinate, a fixed radius and
 * the referer built by createReferer. It posts the response body, or null, to searchResults.
 * Failed searches lengthen the wait for later ones. createReferer must run before searching for
 * the referer to be set.
 */
package gov.va.vamf.vavideoconnect.ui.setup

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import gov.va.vamf.vavideoconnect.services.api.location.LocationService
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchParams
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchRequest
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchResponse
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.math.min

@HiltViewModel
class PatientEntryViewModel @Inject constructor(
    private val locationService: LocationService
) : ViewModel() {

    var dropDownInFocus = false
    var locationEntryExpanded = false

    /**
     * Starts at 500 ms and only grows, by 100 ms per failed search, up to MAX_DEBOUNCE_TIME;
     * nothing here lowers it again.
     */
    private var debounceTime: Long = 500
    private val MAX_DEBOUNCE_TIME: Long = 1500
    private val searchResultsData = MutableLiveData<FuzzySearchResponse>()
    val searchResults: LiveData<FuzzySearchResponse> get() = searchResultsData
    /**
     * Holds the latest launched search so that the next call or cancelSearch can stop it while it
     * is still waiting or running.
     */
    private var searchJob: Job? = null

    private var referer: String? = null

    fun createReferer(conference: String?) {
        if (conference != null) {
            referer = "https://" + getHost(conference)
        }
    }

    fun fuzzySearch(query: String, location: Location?) {
        cancelSearch() // Cancel any ongoing search before starting a new one
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            // A newer call cancels this job during the delay, so only the last query typed within
            // debounceTime reaches the service.
            delay(debounceTime) // Add a delay before making the request
            try {
                var x: Float? = null
                var y: Float? = null
                // Without a location both coordinates stay null, so the request carries no
                // position.
                if (location != null) {
                    x = location.latitude.toFloat()
                    y = location.longitude.toFloat()
                }

                val parameters = FuzzySearchParams(
                    lat = x,
                    lon = y,
                    radius = 50000
                )

                val request = FuzzySearchRequest(query, parameters)

                val response = locationService.fuzzySearch(referer ?: "", request)

                // postValue is needed because this runs on an IO thread; a posted null tells
                // observers the search failed.
                if (response.isSuccessful) {
                    searchResultsData.postValue(response.body())
                } else {
                    searchResultsData.postValue(null)
                    increaseDebounceTime()
                }
            } catch (e: Exception) {
                // Rethrows cancellation so that a search stopped by cancelSearch ends quietly
                // instead of posting null and lengthening the debounce.
                if (e is CancellationException) throw e
                Timber.tag(TAG).e(e.stackTraceToString())
                searchResultsData.postValue(null)
                increaseDebounceTime()
            }
        }
    }

    private fun increaseDebounceTime() {
        // Example: from 500, ten failures bring the wait to 1500, and it stays there.
        debounceTime = min(debounceTime + 100, MAX_DEBOUNCE_TIME)
    }

    fun cancelSearch() {
        searchJob?.cancel()
    }

    private fun getHost(conference: String) : String {
        // Takes the part after the first "@"; with no "@" the result is empty, and "a@b@c" yields
        // "b".
        val hosts = conference.split("@")
        return if (hosts.size > 1) hosts[1] else ""
    }

    companion object {
        const val TAG = "PatientEntryViewModel"
    }
}
