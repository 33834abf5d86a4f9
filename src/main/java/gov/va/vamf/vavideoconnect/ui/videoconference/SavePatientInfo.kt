/*
 * Sends the patient and veteran records through vsisService one after the other. completion runs
 * only when both responses succeed. Otherwise control passes, after five-second pauses, to
 * savePatientInfo, which takes no address.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.util.Log

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.PatientInfo

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

// Saves both records and retries the whole save after a pause if either fails.
internal suspend fun ConferenceActivityViewModel.savePatientInfoAsync(
    sessionInfo: ConferenceSessionInfo,
    patientInfo: PatientInfo,
    address: Address,
    completion: () -> Unit,
) = coroutineScope {
    try {
        // Each async is awaited at once, so the veteran save starts only after the patient save
        // returns, and the two never overlap.
        val patientInfoResponse = async {
            vsisService.savePatientInfo(sessionInfo, patientInfo, address)
        }.await()
        val veteranResponse = async {
             vsisService.saveVeteran(sessionInfo, sessionInfo.participantSessionId)
        }.await()
        if (patientInfoResponse.isSuccessful && veteranResponse.isSuccessful) {
            completion()
            return@coroutineScope
        } else {
            delay(5000)
            try {
                savePatientInfo(sessionInfo, patientInfo, completion)
                return@coroutineScope
            } catch (e: Exception) {
                Log.e("ConferenceActivityViewModel", e.stackTraceToString())
                delay(5000)
            }
        }
    } catch (e: Exception) {
        // A thrown error from either save is caught here and logged. After a pause, control falls
        // through.
        Log.e("ConferenceActivityViewModel", e.stackTraceToString())
        delay(5000)
    }
    // Reached only after a caught exception, because both success paths return early.
    savePatientInfo(sessionInfo, patientInfo, completion)
}
