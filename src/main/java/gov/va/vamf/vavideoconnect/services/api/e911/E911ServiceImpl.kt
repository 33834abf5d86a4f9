/*
 * Implements E911Service by unpacking a ConferenceSessionInfo into its session token, conference
 * name and referer, and passing them with the payload to the Retrofit E911 API.
 */
package gov.va.vamf.vavideoconnect.services.api.e911

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.EmergencyContact
import gov.va.vamf.vavideoconnect.services.retrofit.e911.E911ServiceApi
import gov.va.vamf.vavideoconnect.services.retrofit.e911.E911ServiceResult
import javax.inject.Inject
import retrofit2.Response

class E911ServiceImpl @Inject constructor(private val e911ServiceApi: E911ServiceApi): E911Service {

    override suspend fun preValidateAddress(
        conferenceSessionInfo: ConferenceSessionInfo,
        address: Address
    ): Response<E911ServiceResult> {
        // The Retrofit Response comes back unchanged, so the caller must check HTTP error codes,
        // while network failures surface as exceptions from the suspend call.
        return e911ServiceApi.preValidateAddress(conferenceSessionInfo.sessionToken, conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, address)
    }

    override suspend fun requestEmergencyContact(conferenceSessionInfo: ConferenceSessionInfo,emergencyContact: EmergencyContact): Response<E911ServiceResult> {
        return e911ServiceApi.requestEmergencyContact(conferenceSessionInfo.sessionToken,  conferenceSessionInfo.conferenceName, conferenceSessionInfo.referer, emergencyContact)
    }
}
