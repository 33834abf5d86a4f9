/*
 * Sends a participant invite and reports its progress and outcome to observers through two event
 * streams. Each call to inviteParticipant launches a coroutine in viewModelScope. That coroutine
 * marks progress true and awaits the service call, then sets progress false and posts the result.
 * The result is true only for a successful response and false for an unsuccessful response or any
 * thrown exception.
 */
package gov.va.vamf.vavideoconnect.ui.inviteparticipant

import android.util.Log

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.InviteParticipant
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.utils.SingleLiveEvent

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel
class InviteParticipantViewModel @Inject constructor(

) : ViewModel(), LifecycleObserver {

    /**
     * Field-injected after construction, so reading it before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var vsisService: VsisService

    /**
     * Progress and result are separate streams, so the UI can drive a loading indicator apart from
     * handling the outcome.
     */
    private val _inviteParticipantInProgress: SingleLiveEvent<Boolean> = SingleLiveEvent()
    private val _inviteParticipantResult: SingleLiveEvent<Boolean> = SingleLiveEvent()

    fun inviteParticipant(conferenceSessionInfo: ConferenceSessionInfo, inviteParticipant: InviteParticipant) {
        viewModelScope.launch(Dispatchers.Main) {
            _inviteParticipantInProgress.postValue(true)
            try {
                val response =
                    vsisService.inviteParticipant(conferenceSessionInfo, inviteParticipant)
                if (response.isSuccessful) {
                    // Every path, including the catch block, resets progress to false, so a
                    // failure never leaves the in-progress state set.
                    _inviteParticipantInProgress.postValue(false)
                    _inviteParticipantResult.postValue(true)
                } else {
                    _inviteParticipantInProgress.postValue(false)
                    _inviteParticipantResult.postValue(false)
                }
            } catch (e: Exception) {
                // Any exception, such as a network failure, is logged and reported the same way as
                // a rejected response: result false.
                Log.e(TAG, e.stackTraceToString())
                _inviteParticipantInProgress.postValue(false)
                _inviteParticipantResult.postValue(false)
            }
        }
    }

    /**
     * Both accessors expose read-only LiveData, so only this class can post values.
     */
    fun inviteParticipantInProgress(): LiveData<Boolean> {
        return _inviteParticipantInProgress
    }

    fun inviteParticipantResult(): LiveData<Boolean> {
        return _inviteParticipantResult
    }

    companion object {
        const val TAG = "InviteParticipantViewModel"
    }
}
