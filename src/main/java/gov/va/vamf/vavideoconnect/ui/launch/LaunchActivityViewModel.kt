/*
 * Turns a launch link into an appointment status and hands it, with the link used, to a
 * caller-supplied callback. The link first passes through redirectingShortLink, which resolves
 * "/go/" short links on the IO dispatcher and passes others through unchanged. A null resolution
 * yields EXPIRED. From the resolved link the code reads conference, pin, userType, aid and
 * apptSetId, and points the service at that link's host. It then reports VALID without a request
 * when those values are insufficient, or queries the service and falls back to ERROR. The callback
 * can therefore run on an IO thread as well as the main thread.
 */
package gov.va.vamf.vavideoconnect.ui.launch

import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.services.api.vsis.response.AppointmentVMRStatusResult
import gov.va.vamf.vavideoconnect.utils.UriService

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@HiltViewModel
class LaunchActivityViewModel @Inject constructor() :
    ViewModel() {

    @Inject
    lateinit var vsisService: VsisService

    fun retrieveAppointmentVMRStatus(
        uri: Uri,
        handleAppointment: (uri: Uri, vmrStatus: AppointmentVMRStatusResult) -> Unit
    ) {
        redirectingShortLink(uri) { redirectedUri ->
                if (redirectedUri != null) {
                    val conferenceId =
                        redirectedUri.getQueryParameter("conference")
                    val passcode = redirectedUri.getQueryParameter("pin")
                    val userType = getUserType(redirectedUri)
                    val appointmentId = redirectedUri.getQueryParameter("aid")
                    val appointmentSetId = redirectedUri.getQueryParameter("apptSetId")

                    // Runs on every resolved path, even when no status request follows, and always
                    // uses https whatever the link's own scheme.
                    vsisService.setConnectionUrl("https://${redirectedUri.host}")

                    // VALID is reported without a request when both aid and apptSetId are missing,
                    // or when conference or pin is missing. For example, conference=123&pin=9 with
                    // no aid gives VALID.
                    if ((appointmentId == null && appointmentSetId == null) || conferenceId == null || passcode == null) {
                        handleAppointment(redirectedUri, AppointmentVMRStatusResult("VALID", null))
                    } else {
                        viewModelScope.launch {
                            // Starting from ERROR means an unsuccessful response and a thrown
                            // exception both report ERROR.
                            var vmrStatus =
                                AppointmentVMRStatusResult("ERROR", null)
                            try {
                                val vmrResult =
                                    vsisService.retrieveAppointmentVMRStatus(
                                        conferenceId,
                                        userType,
                                        passcode,
                                        appointmentId,
                                        appointmentSetId
                                    )
                                if (vmrResult.isSuccessful) {
                                    // A successful response with no body makes !! throw inside the
                                    // try, so that case also leaves ERROR.
                                    vmrStatus = vmrResult.body()!!
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "retrieve VMR fails: $e")
                            }
                            Log.i(TAG, "VMR status: ${vmrStatus.status}")
                            handleAppointment(
                                redirectedUri,
                                vmrStatus
                            )
                        }
                    }
                } else {
                    // Resolution returned no link, so the original one is passed back.
                    handleAppointment(uri, AppointmentVMRStatusResult("EXPIRED", null))
                }
        }
    }

    // An explicit host/guest userType wins; otherwise a "name" parameter marks a host.
    private fun getUserType(redirectedUri: Uri): String =
        redirectedUri.getQueryParameter("userType")
            ?.takeIf { it.trim().matches(Regex("(host)|(guest)", RegexOption.IGNORE_CASE)) }
            ?.trim()?.uppercase()
            ?: run {
                // For example, userType=" Host " trims to HOST, while userType=admin fails the
                // match and falls through to this check.
                if (redirectedUri.getQueryParameter("name") == null) {
                    "GUEST"
                } else {
                    "HOST"
                }
            }

    // Short links containing "/go/" are resolved on the IO dispatcher before being handled.
    private fun redirectingShortLink(uri: Uri, redirect: (Uri?) -> Unit) {
        // A link with no path runs neither branch, so the callback is never invoked.
        uri.path?.let { path ->
            if (path.contains("/go/")) {
                // The redirect callback runs in this IO coroutine, so any synchronous work it
                // does, including a VALID or EXPIRED callback, happens off the main thread.
                viewModelScope.launch(Dispatchers.IO) {
                    redirect(UriService.getRedirectUrl(uri))
                }
            } else {
                redirect(uri)
            }
        }
    }

    companion object {
        const val TAG = "LaunchActivityViewModel"
    }
}
