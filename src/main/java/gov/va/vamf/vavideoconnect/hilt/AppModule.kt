/*
 * Builds the app-wide singleton graph. Each database feeds its DAO, which feeds one of the two
 * repositories, and one OkHttp client carrying the VSIS interceptor backs a single Retrofit
 * instance from which the VSIS, E911 and location APIs are created. Interfaces such as VsisService
 * and ParticipantManager are bound to their injected implementations. The module also assembles
 * the Pulse client from its own HTTP client and logger, and wires Bluetooth, audio routing, Volley
 * metrics and in-app review objects to the application context.
 */
package gov.va.vamf.vavideoconnect.hilt

import android.content.Context
import android.os.Build
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dorsazo.ekoconnect.EkoConnect
import com.dorsazo.ekoconnect.IEkoConnect
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import gov.va.mobile.vamf.pulse.client.DeviceTypeClass
import gov.va.mobile.vamf.pulse.client.OperatingSystemClass
import gov.va.mobile.vamf.pulse.client.OperatingSystemType
import gov.va.mobile.vamf.pulse.client.Pulse
import gov.va.mobile.vamf.pulse.client.http.OkHttpPulseClient
import gov.va.vamf.vavideoconnect.data.db.SavedPeripheralDao
import gov.va.vamf.vavideoconnect.data.db.SavedPeripheralDatabase
import gov.va.vamf.vavideoconnect.data.db.VmrHistoryDao
import gov.va.vamf.vavideoconnect.data.db.VmrHistoryDatabase
import gov.va.vamf.vavideoconnect.data.repository.SavedPeripheralRepository
import gov.va.vamf.vavideoconnect.data.repository.VmrHistoryRepository
import gov.va.vamf.vavideoconnect.pulse.PulseDelegate
import gov.va.vamf.vavideoconnect.pulse.VVCPulseLogger
import gov.va.vamf.vavideoconnect.services.api.e911.E911Service
import gov.va.vamf.vavideoconnect.services.api.e911.E911ServiceImpl
import gov.va.vamf.vavideoconnect.services.api.location.LocationService
import gov.va.vamf.vavideoconnect.services.api.location.LocationServiceImp
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisServiceImpl
import gov.va.vamf.vavideoconnect.services.config.ConfigService
import gov.va.vamf.vavideoconnect.services.logging.MetricsService
import gov.va.vamf.vavideoconnect.services.retrofit.e911.E911ServiceApi
import gov.va.vamf.vavideoconnect.services.retrofit.location.LocationServiceApi
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisConnection
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisServiceApi
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManagerService
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothManager
import gov.va.vamf.vavideoconnect.utils.AppSettings
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Singleton
    @Provides
    fun provideVmrHistoryDatabase(@ApplicationContext appContext: Context): VmrHistoryDatabase {
        return VmrHistoryDatabase.getDatabase(appContext)
    }

    /**
     * Each DAO is taken from the singleton database, so every consumer of a DAO works against that
     * one database instance.
     */
    @Singleton
    @Provides
    fun provideVmrHistoryDao(db: VmrHistoryDatabase): VmrHistoryDao {
        return db.vmrHistoryDao()
    }

    @Singleton
    @Provides
    fun provideVmrRepository(dataSource: VmrHistoryDao): VmrHistoryRepository {
        return VmrHistoryRepository(dataSource)
    }

    @Singleton
    @Provides
    fun provideSavedPeripheralDatabase(@ApplicationContext appContext: Context): SavedPeripheralDatabase {
        return SavedPeripheralDatabase.getDatabase(appContext)
    }

    @Singleton
    @Provides
    fun provideSavedPeripheralDao(db: SavedPeripheralDatabase): SavedPeripheralDao {
        return db.savedPeripheralDao()
    }

    @Singleton
    @Provides
    fun provideSavedPeripheralRepository(dataSource: SavedPeripheralDao): SavedPeripheralRepository {
        return SavedPeripheralRepository(dataSource)
    }

    /**
     * Unscoped and unqualified, so this is the binding for any plain String injected from the
     * singleton graph. It is recomputed through AppSettings.url on each request and is consumed by
     * provideRetrofit.
     */
    @Provides
    fun provideBaseUrl(): String = AppSettings.url("https://veteran.apps.va.gov")

    /**
     * Every call made through the Retrofit APIs below passes through VsisConnection, because all
     * three APIs are created from the one Retrofit built on this client.
     */
    @Singleton
    @Provides
    fun provideOkHttpClient(vsisConnection: VsisConnection) = OkHttpClient.Builder()
        .addInterceptor(vsisConnection)
        .build()

    @Singleton
    @Provides
    fun provideRetrofit(
        okHttpClient: OkHttpClient,
        baseUrl: String
    ): Retrofit {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        // Retrofit tries converter factories in the order they are added. Scalars therefore
        // handles String and primitive bodies first, and Moshi, with reflection-based Kotlin
        // adapters, handles all other types. Reversing the order would let Moshi claim String
        // bodies.
        return Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .build()
    }

    @Singleton
    @Provides
    fun provideVsisServiceApi(retrofit: Retrofit): VsisServiceApi {
        return retrofit.create(VsisServiceApi::class.java)
    }

    /**
     * Returns the injected implementation as its interface. The singleton scope applies to this
     * interface binding, while injecting VsisServiceImpl directly follows that class's own scope.
     */
    @Singleton
    @Provides
    fun provideVsisService(vsisService: VsisServiceImpl): VsisService {
        return vsisService
    }

    @Singleton
    @Provides
    fun provideParticipantManager(participantManager: ParticipantManagerService): ParticipantManager {
        return participantManager
    }

    /**
     * Scoped as a singleton, so the interceptor on the OkHttp client is the same instance that any
     * other class injecting VsisConnection receives.
     */
    @Singleton
    @Provides
    fun provideVsisConnction(): VsisConnection {
        return VsisConnection()
    }

    @Singleton
    @Provides
    fun provideE911ServiceApi(retrofit: Retrofit): E911ServiceApi {
        return retrofit.create(E911ServiceApi::class.java)
    }

    @Singleton
    @Provides
    fun provideE911Service(e911Service: E911ServiceImpl): E911Service {
        return e911Service
    }

    @Singleton
    @Provides
    fun provideLocationServiceApi(retrofit: Retrofit): LocationServiceApi {
        return retrofit.create(LocationServiceApi::class.java)
    }

    @Singleton
    @Provides
    fun provideLocationService(locationService: LocationServiceImp): LocationService {
        return locationService
    }

    /**
     * Volley.newRequestQueue creates and starts the queue, so one running queue is shared through
     * MetricsService.
     */
    @Singleton
    @Provides
    fun provideRequestQueue(@ApplicationContext appContext: Context): RequestQueue {
        return Volley.newRequestQueue(appContext)
    }

    @Singleton
    @Provides
    fun provideMetricsService(requestQueue: RequestQueue): MetricsService {
        return MetricsService(requestQueue)
    }

    @Singleton
    @Provides
    fun providePulseHttpClient(): OkHttpPulseClient {
        return OkHttpPulseClient()
    }

    @Singleton
    @Provides
    fun providePulseLogger(): VVCPulseLogger {
        return VVCPulseLogger()
    }

    @Singleton
    @Provides
    fun providePulse(pulseHttpClient: OkHttpPulseClient, pulseLogger: VVCPulseLogger): Pulse {
        // This version string is hard-coded separately from the appVersion binding in
        // BuildConfigModule, so both must be changed together. The OS version sent is the numeric
        // API level from Build.VERSION.SDK_INT.
        return Pulse.Builder(AppSettings.url("https://veteran.apps.va.gov"), "YOUR_PULSE_APP_ID")
            .applicationVersion("1.12.11")
            .deviceTypeClass(DeviceTypeClass.Mobile)
            .operatingSystemClass(OperatingSystemClass.Mobile)
            .operatingSystemType(OperatingSystemType.Android)
            .operatingSystemVersion(Build.VERSION.SDK_INT.toString())
            .mobileClient(true)
            .httpClient(pulseHttpClient)
            .logger(pulseLogger)
            .build()
    }

    @Singleton
    @Provides
    fun providePulseDelegate(
        pulse: Pulse,
        configService: ConfigService,
        resourcesProvider: ResourcesProvider
    ): PulseDelegate {
        // ConfigService comes from ConfigServiceModule, and ResourcesProvider comes from its own
        // @Inject singleton constructor.
        return PulseDelegate(pulse, configService, resourcesProvider)
    }

    @Singleton
    @Provides
    fun provideEkoConnect(@ApplicationContext appContext: Context): IEkoConnect {
        // The object returned here is bound as IEkoConnect and is the one handed to
        // provideBluetoothManager.
        return EkoConnect.getInstance(appContext)
    }

    @Singleton
    @Provides
    fun provideBluetoothManager(
        @ApplicationContext appContext: Context,
        ekoConnect: IEkoConnect
    ): BluetoothManager {
        return BluetoothManager(
            appContext,
            ekoConnect
        )
    }

    @Singleton
    @Provides
    fun provideAudioSwitch(@ApplicationContext appContext: Context): AudioSwitch {
        // AudioSwitch selects the first available device in preferredDeviceList order. For
        // example, with no Bluetooth headset connected but a wired one plugged in, the wired
        // headset is chosen. With neither connected, speakerphone is ranked ahead of earpiece.
        return AudioSwitch(
            appContext,
            loggingEnabled = true,
            preferredDeviceList = listOf(
                AudioDevice.BluetoothHeadset::class.java,
                AudioDevice.WiredHeadset::class.java,
                AudioDevice.Speakerphone::class.java,
                AudioDevice.Earpiece::class.java
            )
        )
    }

    @Singleton
    @Provides
    fun providePlayReviewManager(@ApplicationContext appContext: Context): ReviewManager {
        // Built from the application context, so this singleton keeps no reference to an Activity.
        return ReviewManagerFactory.create(appContext)
    }
}
