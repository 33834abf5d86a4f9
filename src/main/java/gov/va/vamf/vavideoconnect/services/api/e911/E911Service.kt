/*
 * Declares the suspending E911 calls, one that checks an address in advance and one that submits
 * an emergency contact, each scoped to a conference session and returning the raw Retrofit
 * response.
 */
package gov.va.vamf.vavideoconnect.services.api.e911

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.EmergencyContact
import gov.va.vamf.vavideoconnect.services.retrofit.e911.E911ServiceResult
import retrofit2.Response

interface E911Service {
    suspend fun preValidateAddress(
        conferenceSessionInfo: ConferenceSessionInfo,
        address: Address
    ): Response<E911ServiceResult>
    suspend fun requestEmergencyContact(conferenceSessionInfo: ConferenceSessionInfo, emergencyContact: EmergencyContact): Response<E911ServiceResult>
}
