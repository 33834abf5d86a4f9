/*
 * Keeps a running list of conference participants and publishes adds, updates and deletes through
 * LiveData. While E911 mode is on, adds and updates first fetch the participant's address through
 * VsisService on a main-thread coroutine and store it through ParticipantManager before anything
 * is posted. Outside that mode, adds and updates only change the list, while deletes always post.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisServiceResult
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ParticipantChangeListener @Inject constructor(
    private val vsisService: VsisService,
    private val participantManager: ParticipantManager
) : CoroutineScope by MainScope() {
    companion object {
        const val TAG = "ParticipantChangeListener"
    }

    /**
     * The mode is read as each add or update arrives, so toggling it affects only later events,
     * and lookups already launched still complete.
     */
    private var startE911 = false
    /**
     * Entries are matched by uuid in updates and deletes, but by identity in the E911 add
     * callback.
     */
    var participantList : MutableList<VirtualCareParticipant> = mutableListOf()
    private val participantAddMutableLiveData = MutableLiveData<VirtualCareParticipant>()
    private val participantUpdateMutableLiveData = MutableLiveData<VirtualCareParticipant>()
    private val participantDeleteMutableLiveData = MutableLiveData<VirtualCareParticipant>()

    val participantAddLiveData : LiveData<VirtualCareParticipant>
       get() {
            return participantAddMutableLiveData
        }

    val participantUpdateLiveData : LiveData<VirtualCareParticipant>
        get() {
            return participantUpdateMutableLiveData
        }

    val participantDeleteLiveData : LiveData<VirtualCareParticipant>
        get() {
            return participantDeleteMutableLiveData
        }

    fun postParticipantAdd(participant: VirtualCareParticipant) {
        if( startE911) {
            // In E911 mode the participant joins the list at once and its entry is replaced when
            // the lookup finishes. A delete in between removes it, and the add is then not posted.
            participantList.add(participant)
            requestParticipantAddress(participant) { updated ->
                val index = participantList.indexOfFirst { p -> p === participant }
                if (index >= 0) {
                    participantList[index] = updated
                    participantAddMutableLiveData.postValue(updated)
                }
            }
        } else {
            participantList.add(participant)
        }
    }

    fun postParticipantUpdate(participant: VirtualCareParticipant) {
        // An unknown uuid is appended and nothing is posted. A known uuid triggers an address
        // lookup only in E911 mode, and the value then posted is the list entry matched here.
        participantList.firstOrNull { it.uuid == participant.uuid}.let {
            if(it!=null) {
                if(startE911) {
                    requestParticipantAddress(participant) {
                        participantUpdateMutableLiveData.postValue(it)
                    }
                }
            } else {
                participantList.add(participant)
            }
        }
    }

    fun postParticipantDelete(participant: VirtualCareParticipant) {
        participantList.firstOrNull { it.uuid == participant.uuid }.let {
            if(it!=null) {
                // Only the first entry with that uuid is removed, so duplicates with the same uuid
                // stay in the list.
                participantList.remove(it)
            }
        }
        // This is posted even when no entry matched, so observers may see deletes for participants
        // never listed.
        participantDeleteMutableLiveData.postValue(participant)
    }

    fun startE911OnParticipant() {
        Log.d(TAG, "startE911OnParrticipant")
        startE911 = true
    }
    fun stopE911OnParticipant() {
        Log.d(TAG, "stopE911OnParticipant")
        startE911 = false
    }

    // Looks up the participant's address; complete always receives a participant, updated when the lookup succeeded.
    private fun requestParticipantAddress(participant: VirtualCareParticipant, complete: (result : VirtualCareParticipant) -> Unit)  {
        val info = ConferenceSessionInfo(PexipApi.Conference.sessionToken, PexipApi.Conference.conferenceName, "https://${PexipApi.Conference.referer}")
        launch(Dispatchers.Main) {
            var updated = participant
            try {
                val response =  vsisService.requestParticipantAddress(info, updated.uuid)
                // A 204 counts as no address, so the participant passes through unchanged, and a
                // null body hands updateAddress a null address.
                if( response.isSuccessful && (response.code() != 204)) {
                    val result : VsisServiceResult? = response.body()
                    participantManager.updateAddress(participant.uuid, result?.address)?.let{
                        updated = it
                    }
                }
            } catch (ex: Exception) {
                Log.e("E911FormViewModel", ex.stackTraceToString())
            } finally {
                // This runs after success, an empty response or a caught exception alike, so the
                // callback always receives a participant.
                complete(updated)
            }
        }
    }
}
