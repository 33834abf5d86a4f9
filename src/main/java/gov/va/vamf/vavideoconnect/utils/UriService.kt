package gov.va.vamf.vavideoconnect.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Appointment
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.setup.PatientEntryActivity
import gov.va.vamf.vavideoconnect.ui.vastaff.StaffLoginFragment
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity
import java.net.HttpURLConnection
import java.net.URL

class UriService {
    companion object {

        private const val DEMO = "video.demo.example"

        /**
         * Launch the mobile client with the URI provided.
         */
        fun launchFromUri(parent: Activity, uri: Uri) {
            // Connect to the call
            if (!CallService.isConnected) {
                launchConferenceLink(parent, uri)
            } else {
                // Go right to the conference, no need to laod login info on top.
                Intent(parent, ConferenceActivity::class.java).apply {
                    parent.startActivity(this)
                }
            }
        }

        /**
         * Given a host url, return the url as a url string. A url that already has a scheme is
         * kept; a setting for the host (AppSettings) points it elsewhere.
         */
        fun getHostUrl(host: String): String {
            return AppSettings.url(when (host) {
                DEMO -> "https://veteran.apps.va.gov"
                "https://veteran.apps.va.gov" -> "https://veteran.apps.va.gov"
                else -> if (host.contains("://")) host else "https://$host"
            })
        }

        /**
         * This method will take the parameters passed to it and launch the conference. It does some
         * quick checking of user information to decide if the person is staff or not (host vs guest).
         */
        fun launchFromVmr(
            parent: Activity,
            conference: String?,
            pin: String?,
            name: String?,
            userType: String,
            appointment: Appointment?
        ) {

            // Name is the key component to determine host vs guest. Let's validate
            val hostGuest = getValidUserType(name, userType)
            if (conference != null && pin != null && hostGuest.equals("host", true)) {

                // This is a staff connection - fill in the data on the staff fragment
                with(parent as MainActivity) {

                    // Enable the staff flow
                    val staffFrag = StaffLoginFragment()

                    // Attach the args to the fragment and navigate
                    var args = Bundle()
                    args.putString(parent.getString(R.string.room), conference)
                    args.putString(parent.getString(R.string.pin), pin)
                    args.putString(parent.getString(R.string.name), name)
                    args.putBoolean(parent.getString(R.string.testVMR), conference.contains("TestWaitingRoom", true))
                    args.putParcelable(parent.getString(R.string.appointment), appointment)
                    staffFrag.arguments = args

                    prefillStaffTab(staffFrag)
                }

            } else if (conference != null && pin != null) {
                // This is a patient connection

                parent.startActivity(Intent(parent, PatientEntryActivity::class.java).apply {
                    putExtra(parent.getString(R.string.uri_conference), conference)
                    putExtra(parent.getString(R.string.uri_pin), pin)
                    putExtra(parent.getString(R.string.uri_name), name)
                    putExtra(parent.getString(R.string.uri_appointment), appointment)
                })
            }
        }

        /**
         * This will validate that the user type passed in is host or guest. The variable may be host/guest
         * or not even set. Using the name variable, we will determine appropriate host/guest.
         */
        private fun getValidUserType(name: String?, userType: String): String {
            var validUserType = if (name != null) "host" else "guest"
            if (userType.equals("host", ignoreCase = true) || userType.equals("guest", ignoreCase = true)) {
                validUserType = userType
            }
            return validUserType
        }

        /**
         * When the only thing the parent has is a uri for the call, it needs to determine what User Type
         * they are, and routing accordingly.
         */
        private fun launchConferenceLink(parent: Activity, uri: Uri) {
            val host = uri.host

            val confStr = uri.getQueryParameter("conference")

            if (confStr != null) {
                // It is a URI link. Simply route to the connection mechanism and launch the calling view

                val sb = StringBuilder(confStr)
                if (!sb.contains('@')) {
                    sb.append("@$host")
                }

                val conference = sb.toString()
                val pin = uri.getQueryParameter("pin")
                val name = uri.getQueryParameter("name")
                val userType = uri.getQueryParameter("userType") ?: ""
                val aid = uri.getQueryParameter("aid")

                val appt = if (aid != null && pin != null) Appointment(aid, conference, pin) else null

                launchFromVmr(parent, conference, pin, name, userType, appt)

            } else {

                // No conference parameter: open the staff tab with an empty login form.
                with(parent as MainActivity) {
                    tabManagement()

                    prefillStaffTab(StaffLoginFragment())
                }
            }
        }

        /**
         * Helper function for getting the redirect URL. Returns the redirect location if it carries a
         * conference parameter, otherwise null.
         */
        fun getRedirectUrl(uri: Uri): Uri? {

            with(URL(AppSettings.url(uri.toString())).openConnection() as HttpURLConnection) {
                instanceFollowRedirects = false
                return try {
                    val redirVal = Uri.parse(getHeaderField("Location"))
                    val result = redirVal?.getQueryParameter("conference")

                    if (result == null) null else redirVal
                } catch (exp: Exception) {
                    null
                }
            }
        }
    }
}
