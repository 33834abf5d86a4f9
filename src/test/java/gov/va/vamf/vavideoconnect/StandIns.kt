package gov.va.vamf.vavideoconnect

import clinic.ClinicServer
import cloud.StethoscopeCloudServer
import conferencenode.ConferenceNodeServer
import keystore.AndroidKeyStoreStandIn

/**
 * What the host gives the app on this machine: the stand-ins of the servers it calls, started once,
 * and the settings that point the app at them (before the app starts).
 */
object StandIns {
    const val EKO_KEY = "vvc-android-key"
    const val EKO_SECRET = "vvc-android-secret"
    /** The conference host that room aliases name after the '@'. */
    const val NODE_HOST = "pexip.videoclinic.example"

    lateinit var clinic: ClinicServer
    lateinit var cloud: StethoscopeCloudServer
    lateinit var node: ConferenceNodeServer

    /** Starts the stand-ins once; the first call comes before the app starts (a test class's @BeforeClass). */
    @Synchronized
    fun start() {
        if (!::clinic.isInitialized) {
            // Once: replacing the key store again could pull it from under the app's start-up.
            AndroidKeyStoreStandIn.install()
            clinic = ClinicServer().start()
            cloud = StethoscopeCloudServer(EKO_KEY, EKO_SECRET).start()
            node = ConferenceNodeServer(fronts = clinic.baseUrl).start()
        }
        // Set each time: other tests point the clinic hosts elsewhere and clear them.
        listOf("veteran.apps.va.gov", "config.host.example", "metrics.example").forEach { System.setProperty("vvc.host.$it", clinic.baseUrl) }
        System.setProperty("vvc.host.dashboard.dorsazo.com", cloud.baseUrl)
        System.setProperty("vvc.host.$NODE_HOST", node.baseUrl)
        System.setProperty("vvc.eko.key", EKO_KEY)
        System.setProperty("vvc.eko.secret", EKO_SECRET)
    }

}
