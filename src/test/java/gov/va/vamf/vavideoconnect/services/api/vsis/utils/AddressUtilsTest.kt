package gov.va.vamf.vavideoconnect.services.api.vsis.utils

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** How the patient entry and E911 forms turn what is picked or found into the address they send. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddressUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun mapsStatesAndLocationsBetweenLabelsCodesAndValues() {
        assertEquals("IL", AddressUtils.normalizeStateCode(context, "IL"))
        assertEquals("", AddressUtils.normalizeStateCode(context, "Illinois"))
        // A search result's ISO3 country picks its label; an unknown one falls back to the first label.
        assertEquals("Canada", AddressUtils.mapISO3Location(context, "CAN"))
        assertEquals("USA", AddressUtils.mapISO3Location(context, "FRA"))
        // The picked label is sent as its value, and a stored value shows as its label.
        assertEquals("MEX", AddressUtils.getLocationValue(context, "Mexico"))
        assertEquals("USA", AddressUtils.getLocationValue(context, "Atlantis"))
        assertEquals("Canada", AddressUtils.getLocationLabel(context, "CAN"))
        assertEquals("", AddressUtils.getLocationLabel(context, null))
    }
}
