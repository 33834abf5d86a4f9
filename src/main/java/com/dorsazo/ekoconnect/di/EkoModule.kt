/*
 * Dagger bindings that assemble the SDK graph: the BLE library core, a shared task runner,
 * repositories for auth, device and recordings, the live-stream service and the IEkoConnect
 * facade. Most providers are EkoConnectScope-bound, so one component holds a single instance of
 * each and every consumer shares it. Providers take their dependencies as parameters, and Dagger
 * derives the construction order from them.
 */
package com.dorsazo.ekoconnect.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.dorsazo.ekoconnect.EkoConnect
import com.dorsazo.ekoconnect.IEkoConnect
import com.dorsazo.ekoconnect.auth.AuthRepository
import com.dorsazo.ekoconnect.auth.ECAuthRepository
import com.dorsazo.ekoconnect.device.DeviceRepository
import com.dorsazo.ekoconnect.device.ECDeviceRepository
import com.dorsazo.ekoconnect.device.service.DeviceDataService
import com.dorsazo.ekoconnect.device.service.ECDeviceDataService
import com.dorsazo.ekoconnect.network.EkoConnectService
import com.dorsazo.ekoconnect.network.socket.LiveStreamService
import com.dorsazo.ekoconnect.network.socket.LiveStreamServiceImpl
import com.dorsazo.ekoconnect.recording.ECRecordingRepository
import com.dorsazo.ekoconnect.recording.ECRecordingService
import com.dorsazo.ekoconnect.recording.RecordingRepository
import com.dorsazo.ekoconnect.recording.RecordingService
import com.dorsazo.ekoconnect.repo.LiveStreamRepository
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.tasker.ECTaskerImpl
import com.dorsazo.ekoconnect.utils.ECLogger
import com.dorsazo.library.EDLibCore
import com.squareup.moshi.Moshi

import dagger.Module
import dagger.Provides

import javax.inject.Provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import okhttp3.OkHttpClient

@Module
internal class EkoModule {

    @EkoConnectScope
    @Provides
    fun provideBLESDK(appContext: Context): EDLibCore {
        // The context must be an Application, otherwise the cast throws ClassCastException; the !!
        // throws if getInstance returns null.
        return EDLibCore.getInstance(appContext as Application)!!
    }

    /**
     * Unscoped, so each request builds a fresh IO-dispatched scope. The SupervisorJob keeps one
     * failing child from cancelling its siblings.
     */
    @Provides
    fun provideCoroutineScope(logger: ECLogger): CoroutineScope {
        return CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    @EkoConnectScope
    @Provides
    fun provideTaskManager(masterScope: CoroutineScope, logger: ECLogger): ECTasker {
        return ECTaskerImpl(masterScope, logger)
    }

    @EkoConnectScope
    @Provides
    fun ekoConnectProvider(
        appContext: Context,
        logger: ECLogger,
        recordingService: RecordingService,
        liveStreamService: LiveStreamService,
        authRepository: AuthRepository,
        deviceRepository: DeviceRepository,
        ecTasker: ECTasker
    ): IEkoConnect {
        return EkoConnect(
            context = appContext,
            logger = logger,
            recordingService = recordingService,
            liveStreamService = liveStreamService,
            authRepository = authRepository,
            deviceRepository = deviceRepository,
            ecTasker = ecTasker
        )
    }

    @EkoConnectScope
    @Provides
    fun provideAuthRepo(
        sharedPreferences: SharedPreferences,
        ekoConnectService: Provider<EkoConnectService>,
        logger: ECLogger
    ): AuthRepository {
        return ECAuthRepository(
            sharedPreferences = sharedPreferences,
            ekoConnectService = ekoConnectService,
            logger = logger
        )
    }

    @EkoConnectScope
    @Provides
    fun provideDeviceDataService(ecTasker: ECTasker, logger: ECLogger): DeviceDataService {
        return ECDeviceDataService(ecTasker, logger)
    }

    @EkoConnectScope
    @Provides
    fun provideDeviceRepository(
        edLibCore: EDLibCore,
        ecTasker: ECTasker,
        deviceDataService: DeviceDataService,
        logger: ECLogger
    ): DeviceRepository {
        // The argument order differs from this parameter list: the data service is passed before
        // the tasker.
        return ECDeviceRepository(edLibCore, deviceDataService, ecTasker, logger)
    }

    @EkoConnectScope
    @Provides
    fun provideRecordingService(
        context: Context,
        ecTasker: ECTasker,
        recordingRepository: RecordingRepository,
        logger: ECLogger
    ): RecordingService {
        return ECRecordingService(context, ecTasker, recordingRepository, logger)
    }


    @EkoConnectScope
    @Provides
    fun provideRecordingRepository(
        authRepository: AuthRepository,
        ekoConnectService: Provider<EkoConnectService>,
        moshi: Moshi,
        ecTasker: ECTasker,
        logger: ECLogger
    ): RecordingRepository {
        return ECRecordingRepository(authRepository, ekoConnectService, moshi, ecTasker, logger)
    }

    /**
     * Depends on both RecordingService and DeviceRepository, which Dagger builds first. If either
     * of them depended back on LiveStreamService, Dagger would reject the cycle at compile time.
     */
    @EkoConnectScope
    @Provides
    fun provideLiveStreamService(
        httpClient: OkHttpClient,
        liveStreamRepository: LiveStreamRepository,
        moshi: Moshi,
        logger: ECLogger,
        ecTasker: ECTasker,
        recordingService: RecordingService,
        deviceRepository: DeviceRepository
    ): LiveStreamService {
        return LiveStreamServiceImpl(
            httpClient = httpClient,
            liveStreamRepository = liveStreamRepository,
            moshi = moshi,
            ecTasker = ecTasker,
            logger = logger,
            recordingService = recordingService,
            deviceRepository = deviceRepository
        )
    }
}
