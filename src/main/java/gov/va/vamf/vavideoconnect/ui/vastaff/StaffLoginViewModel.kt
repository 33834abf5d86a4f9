package gov.va.vamf.vavideoconnect.ui.vastaff

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import gov.va.vamf.vavideoconnect.data.entities.VmrHistory
import gov.va.vamf.vavideoconnect.data.repository.VmrHistoryRepository
import gov.va.vamf.vavideoconnect.utils.DataSourceStatus
import gov.va.vamf.vavideoconnect.utils.SingleLiveEvent

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * View model that allows VA Staff members to login. VA Staff member supply the VMR ID to join and PIN.
 * This view model keeps track of the history of VMRs that were used and allows the user to select VMR from
 * the history when logging in.
 */
@HiltViewModel
class StaffLoginViewModel @Inject constructor(
    private val repository: VmrHistoryRepository
) : ViewModel() {

    var vmrLiveData = SingleLiveEvent<VmrHistory>()
    var clearVMREvent = SingleLiveEvent<Boolean>()

    var vmrs = ArrayList<VmrHistory>()
    var conference: String = ""
    var pin: String = ""
    var name: String = ""

    /**
     * Retrieves VMR history from the repository.
     */
    fun vmrHistory(): LiveData<DataSourceStatus<List<VmrHistory>>> {
        return repository.getVmrHistory()
    }

    /**
     * Clears VMR history from the repository.
     */
    fun clearVmrHistory(): Job {
        // Runs on the IO dispatcher to keep the repository delete off the main thread; the
        // returned Job lets callers wait for or cancel it.
        return viewModelScope.launch(Dispatchers.IO) {
            repository.deleteVmrHistory()
            // Uses postValue rather than setValue because this runs off the main thread; it is
            // sent only after the delete returns, so it never fires if that throws.
            clearVMREvent.postValue(true)
        }
    }

}
