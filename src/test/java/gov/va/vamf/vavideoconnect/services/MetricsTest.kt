package gov.va.vamf.vavideoconnect.services

import android.app.Application
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.hilt.AppModule
import gov.va.vamf.vavideoconnect.hilt.ConfigServiceModule
import gov.va.vamf.vavideoconnect.hilt.ResourcesProvider
import gov.va.vamf.vavideoconnect.services.videoconference.Role
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MetricsTest {
    private lateinit var clinic: ClinicServer

    @Before
    fun setUp() {
        clinic = startClinic()
    }

    @After
    fun tearDown() = stopClinic(clinic)

    @Test
    fun usageEventsAreDelivered() {
        val context = RuntimeEnvironment.getApplication()
        val pulse = AppModule.providePulseDelegate(
            AppModule.providePulse(AppModule.providePulseHttpClient(), AppModule.providePulseLogger()),
            ConfigServiceModule.provideConfigService(context),
            ResourcesProvider(context)
        )
        pulse.onLogin("jwt").onEvent("911_pressed")
        awaitMain { clinic.pulseTraces.size == 2 }
        val event = clinic.pulseTraces.single { it["type"] == "event" }
        assertEquals("911_pressed", event["name"])
        // The event belongs to the session the login opened.
        assertEquals(event["sessionId"], event["cookieSession"])

        AppModule.provideMetricsService(AppModule.provideRequestQueue(context)).log("call_started", role = Role.HOST)
        awaitMain { clinic.metricEvents.isNotEmpty() }
        assertEquals(listOf("call_started" to "STAFF"), clinic.metricEvents.map { it["event"] to it["role"] })
    }
}
