package gov.va.vamf.vavideoconnect.services

import android.app.Application
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.EmergencyContact
import gov.va.vamf.vavideoconnect.hilt.AppModule
import gov.va.vamf.vavideoconnect.services.api.e911.E911ServiceImpl
import gov.va.vamf.vavideoconnect.services.api.location.LocationServiceImp
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchParams
import gov.va.vamf.vavideoconnect.services.retrofit.location.FuzzySearchRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class E911AndLocationTest {
    private lateinit var clinic: ClinicServer
    private val session = ConferenceSessionInfo("token", "vmr.clinic@veteran.apps.va.gov", "https://veteran.apps.va.gov")

    @Before
    fun setUp() {
        clinic = startClinic()
    }

    @After
    fun tearDown() = stopClinic(clinic)

    @Test
    fun addressIsValidatedAndEmergencyContactReturned() = runBlocking {
        val e911 = AppModule.provideE911Service(E911ServiceImpl(AppModule.provideE911ServiceApi(retrofit())))
        val address = Address("1500", "East Woodrow Wilson Avenue", "", "Jackson", "MS", "39216")
        assertEquals("success", e911.preValidateAddress(session, address).body()!!.westErrorKey)
        assertEquals("invalid_address", e911.preValidateAddress(session, address.copy(houseNumber = "1501")).body()!!.westErrorKey)

        val contact = EmergencyContact("1500", "East Woodrow Wilson Avenue", "", "Jackson", "MS", "39216", callbackNumber = "601-555-0100")
        assertEquals("6019602911", e911.requestEmergencyContact(session, contact).body()!!.transferNumber)
    }

    @Test
    fun fuzzySearchFindsAddressesAsTyped() = runBlocking {
        val location = AppModule.provideLocationService(LocationServiceImp(AppModule.provideLocationServiceApi(retrofit())))
        val response = location.fuzzySearch("https://veteran.apps.va.gov", FuzzySearchRequest("810 verm", FuzzySearchParams())).body()!!
        assertEquals(listOf("810 Vermont Avenue NW, Washington, DC 20420"), response.results.map { it.toString() })
        assertEquals("USA", response.results.single().address!!.countryCodeISO3)
    }
}
