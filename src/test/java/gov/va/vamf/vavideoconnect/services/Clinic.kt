package gov.va.vamf.vavideoconnect.services

import android.os.Looper
import clinic.ClinicServer
import gov.va.vamf.vavideoconnect.hilt.AppModule
import gov.va.vamf.vavideoconnect.hilt.BuildConfigModule
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisServiceImpl_Factory
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisServiceImpl_MembersInjector
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

private val clinicHosts = listOf("veteran.apps.va.gov", "config.host.example", "metrics.example")

/** Starts the clinic stand-in and points the app's clinic, configuration and metrics hosts at it. */
fun startClinic(): ClinicServer {
    val server = ClinicServer().start()
    clinicHosts.forEach { System.setProperty("vvc.host.$it", server.baseUrl) }
    return server
}

/** Stops the stand-in and drops the settings that pointed at it. */
fun stopClinic(server: ClinicServer) {
    server.shutdown()
    clinicHosts.forEach { System.clearProperty("vvc.host.$it") }
}

/** Retrofit as AppModule builds it, over its VSIS connection. */
fun retrofit(): Retrofit = AppModule.provideRetrofit(AppModule.provideOkHttpClient(AppModule.provideVsisConnction()), AppModule.provideBaseUrl())

/** The VSIS service as the component builds it: the committed factory, then the appVersion member. */
fun vsisService(): VsisService {
    val connection = AppModule.provideVsisConnction()
    val api = AppModule.provideVsisServiceApi(AppModule.provideRetrofit(AppModule.provideOkHttpClient(connection), AppModule.provideBaseUrl()))
    val impl = VsisServiceImpl_Factory.newInstance(api, connection)
    VsisServiceImpl_MembersInjector.injectAppVersion(impl, BuildConfigModule.provideAppVersion())
    return AppModule.provideVsisService(impl)
}

/** Runs the main looper (where Volley, Room's LiveData and the coroutines answer) until [done] holds. */
fun awaitMain(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
