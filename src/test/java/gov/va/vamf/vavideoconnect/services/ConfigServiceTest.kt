package gov.va.vamf.vavideoconnect.services

import android.app.Application
import org.robolectric.RuntimeEnvironment
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.hilt.AppModule
import gov.va.vamf.vavideoconnect.hilt.ConfigServiceModule
import gov.va.vamf.vavideoconnect.services.config.AppName
import gov.va.vamf.vavideoconnect.services.config.VersionMappingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigServiceTest {
    private lateinit var clinic: ClinicServer

    @Before
    fun setUp() {
        clinic = startClinic()
    }

    @After
    fun tearDown() = stopClinic(clinic)

    @Test
    fun configurationLoadsFlagsAndVersionAwareness() {
        val context = RuntimeEnvironment.getApplication()
        val config = ConfigServiceModule.provideConfigService(context)
        val queue = AppModule.provideRequestQueue(context)
        clinic.config[ClinicServer.CONSUL_VALUES] = clinic.config[ClinicServer.CONSUL_VALUES]!!
            .replace("\"signal_enabled_key\":{\"default\":true}", "\"signal_enabled_key\":{\"default\":false,\"va.clinic\":true}")

        var fetched: Boolean? = null
        config.getConsulVars(queue) { fetched = it }
        awaitMain { fetched != null }
        assertEquals(true, fetched)
        // A flag can differ for the conference's host.
        assertTrue(config.isFeatureFlagEnabled("signal_enabled_key", "vmr@va.clinic", false))
        assertFalse(config.isFeatureFlagEnabled("signal_enabled_key", "vmr@other.host", true))
        assertEquals(25000L, config.getLongValue("heartbeat_interval_key", 0))

        // Feature versions: a participant on an older Android app misses the feature.
        VersionMappingService.instance.load(config.getFeatureVersion())
        assertEquals(listOf("Silent signal"), VersionMappingService.instance.check(AppName.ANDROID, "1.9.0"))

        var loaded = false
        config.getInitConsulVars(queue) { loaded = true }
        awaitMain { loaded }
        assertEquals("1.0.0", config.versionAwareness.requiredVersion)
    }
}
