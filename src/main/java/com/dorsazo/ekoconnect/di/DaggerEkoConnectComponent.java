/*
 * Assembles the EkoConnect object graph with Dagger: a builder collects the application Context
 * and optional module instances, and the component wires one provider per binding, so asking for
 * the IEkoConnect object builds its dependencies on demand. Providers wrapped in DoubleCheck
 * create their object on first use and return that same object for the life of the component; the
 * others call their module method on every request. Apart from holding the Context, nothing is
 * built at build time, and objects come into existence when ekoConnectSDK is first called.
 */
package com.dorsazo.ekoconnect.di;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.MasterKey;

import com.dorsazo.ekoconnect.IEkoConnect;
import com.dorsazo.ekoconnect.auth.AuthRepository;
import com.dorsazo.ekoconnect.device.DeviceRepository;
import com.dorsazo.ekoconnect.device.service.DeviceDataService;
import com.dorsazo.ekoconnect.network.EkoConnectService;
import com.dorsazo.ekoconnect.network.socket.LiveStreamService;
import com.dorsazo.ekoconnect.recording.RecordingRepository;
import com.dorsazo.ekoconnect.recording.RecordingService;
import com.dorsazo.ekoconnect.repo.LiveStreamRepository;
import com.dorsazo.ekoconnect.repo.LiveStreamRepository_Factory;
import com.dorsazo.ekoconnect.tasker.ECTasker;
import com.dorsazo.ekoconnect.utils.ECLogger;
import com.dorsazo.library.EDLibCore;
import com.squareup.moshi.Moshi;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerEkoConnectComponent {
  private DaggerEkoConnectComponent() {
  }

  // Returns a fresh builder on each call; the module setters are optional, but applicationContext
  // must be set before build.
  public static EkoConnectComponent.Builder builder() {
    return new Builder();
  }

  // Holds the caller's values until build; each setter rejects null at once with a
  // NullPointerException from checkNotNull and returns the same builder for chaining.
  private static final class Builder implements EkoConnectComponent.Builder {
    private EkoModule ekoModule;

    private StorageModule storageModule;

    private NetworkModule networkModule;

    private Context applicationContext;

    @Override
    public Builder ekoModule(EkoModule ekoModule) {
      this.ekoModule = Preconditions.checkNotNull(ekoModule);
      return this;
    }

    @Override
    public Builder storageModule(StorageModule storageModule) {
      this.storageModule = Preconditions.checkNotNull(storageModule);
      return this;
    }

    @Override
    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    @Override
    public Builder applicationContext(Context applicationContext) {
      this.applicationContext = Preconditions.checkNotNull(applicationContext);
      return this;
    }

    @Override
    public EkoConnectComponent build() {
      // Throws an exception naming Context if applicationContext was never set, since the context
      // feeds the master key, the encrypted preferences, the recording service, the BLE core and
      // the final SDK object.
      Preconditions.checkBuilderRequirement(applicationContext, Context.class);
      // Unset modules fall back to instances made with their no-argument constructors, so a caller
      // only supplies a module to use a specific instance of it.
      if (ekoModule == null) {
        this.ekoModule = new EkoModule();
      }
      if (storageModule == null) {
        this.storageModule = new StorageModule();
      }
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new EkoConnectComponentImpl(networkModule, storageModule, ekoModule, applicationContext);
    }
  }

  private static final class EkoConnectComponentImpl implements EkoConnectComponent {
    private final EkoConnectComponentImpl ekoConnectComponentImpl = this;

    private Provider<Context> applicationContextProvider;

    private Provider<ECTasker> provideTaskManagerProvider;

    private Provider<CoroutineScope> provideCoroutineScopeProvider;

    private Provider<ECLogger> provideLoggerProvider;

    private Provider<MasterKey> provideMasterKeyProvider;

    private Provider<SharedPreferences> provideEncryptedSharedPrefsProvider;

    private Provider<EkoConnectService> provideEkoConnectWebServiceProvider;

    private Provider<OkHttpClient> provideHttpClientProvider;

    private Provider<Retrofit.Builder> provideRetrofitBuilderProvider;

    private Provider<Moshi> provideMoshiProvider;

    private Provider<RecordingRepository> provideRecordingRepositoryProvider;

    private Provider<AuthRepository> provideAuthRepoProvider;

    private Provider<RecordingService> provideRecordingServiceProvider;

    private Provider<LiveStreamRepository> liveStreamRepositoryProvider;

    private Provider<EDLibCore> provideBLESDKProvider;

    private Provider<DeviceDataService> provideDeviceDataServiceProvider;

    private Provider<DeviceRepository> provideDeviceRepositoryProvider;

    private Provider<LiveStreamService> provideLiveStreamServiceProvider;

    private Provider<IEkoConnect> ekoConnectProvider;

    EkoConnectComponentImpl(NetworkModule networkModuleParam,
        StorageModule storageModuleParam, EkoModule ekoModuleParam,
        Context applicationContextParam) {
      initialize(networkModuleParam, storageModuleParam, ekoModuleParam, applicationContextParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final NetworkModule networkModuleParam, final StorageModule storageModuleParam,
        final EkoModule ekoModuleParam, final Context applicationContextParam) {
      // The order of the assignments below matters: each factory keeps the provider objects passed
      // to create at that moment, so a provider must be assigned before any line that passes it
      // on, or the later factory would hold null and fail when resolved.
      this.applicationContextProvider = InstanceFactory.create(applicationContextParam);
      // The logger is cached by DoubleCheck, so every consumer below shares one ECLogger.
      this.provideLoggerProvider = DoubleCheck.provider(StorageModule_ProvideLoggerFactory.create(storageModuleParam));
      // Unscoped, but it is passed only to the task-manager factory, which is cached, so the scope
      // is requested once, when the ECTasker is first built.
      this.provideCoroutineScopeProvider = EkoModule_ProvideCoroutineScopeFactory.create(ekoModuleParam, provideLoggerProvider);
      this.provideTaskManagerProvider = DoubleCheck.provider(EkoModule_ProvideTaskManagerFactory.create(ekoModuleParam, provideCoroutineScopeProvider, provideLoggerProvider));
      // Unscoped as well, and its only consumer is the cached encrypted-preferences provider.
      this.provideMasterKeyProvider = StorageModule_ProvideMasterKeyFactory.create(storageModuleParam, applicationContextProvider);
      this.provideEncryptedSharedPrefsProvider = DoubleCheck.provider(StorageModule_ProvideEncryptedSharedPrefsFactory.create(storageModuleParam, applicationContextProvider, provideLoggerProvider, provideMasterKeyProvider));
      this.provideHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideHttpClientFactory.create(networkModuleParam));
      this.provideMoshiProvider = DoubleCheck.provider(NetworkModule_ProvideMoshiFactory.create(networkModuleParam));
      this.provideRetrofitBuilderProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitBuilderFactory.create(networkModuleParam, provideHttpClientProvider, provideMoshiProvider));
      // Not wrapped in DoubleCheck, so each resolution calls the module again: the recording
      // repository, the live-stream repository and every lookup the auth repository makes through
      // the provider it receives each get a separate service object.
      this.provideEkoConnectWebServiceProvider = StorageModule_ProvideEkoConnectWebServiceFactory.create(storageModuleParam, provideRetrofitBuilderProvider, provideEncryptedSharedPrefsProvider);
      this.provideAuthRepoProvider = DoubleCheck.provider(EkoModule_ProvideAuthRepoFactory.create(ekoModuleParam, provideEncryptedSharedPrefsProvider, provideEkoConnectWebServiceProvider, provideLoggerProvider));
      this.provideRecordingRepositoryProvider = DoubleCheck.provider(EkoModule_ProvideRecordingRepositoryFactory.create(ekoModuleParam, provideAuthRepoProvider, provideEkoConnectWebServiceProvider, provideMoshiProvider, provideTaskManagerProvider, provideLoggerProvider));
      this.provideRecordingServiceProvider = DoubleCheck.provider(EkoModule_ProvideRecordingServiceFactory.create(ekoModuleParam, applicationContextProvider, provideTaskManagerProvider, provideRecordingRepositoryProvider, provideLoggerProvider));
      // The live-stream repository is also unscoped; its only consumer is the cached
      // LiveStreamService provider, which resolves it once when that service is built.
      this.liveStreamRepositoryProvider = LiveStreamRepository_Factory.create(provideAuthRepoProvider, provideEkoConnectWebServiceProvider, provideEncryptedSharedPrefsProvider, provideTaskManagerProvider, provideMoshiProvider, provideLoggerProvider);
      this.provideBLESDKProvider = DoubleCheck.provider(EkoModule_ProvideBLESDKFactory.create(ekoModuleParam, applicationContextProvider));
      this.provideDeviceDataServiceProvider = DoubleCheck.provider(EkoModule_ProvideDeviceDataServiceFactory.create(ekoModuleParam, provideTaskManagerProvider, provideLoggerProvider));
      this.provideDeviceRepositoryProvider = DoubleCheck.provider(EkoModule_ProvideDeviceRepositoryFactory.create(ekoModuleParam, provideBLESDKProvider, provideTaskManagerProvider, provideDeviceDataServiceProvider, provideLoggerProvider));
      this.provideLiveStreamServiceProvider = DoubleCheck.provider(EkoModule_ProvideLiveStreamServiceFactory.create(ekoModuleParam, provideHttpClientProvider, liveStreamRepositoryProvider, provideMoshiProvider, provideLoggerProvider, provideTaskManagerProvider, provideRecordingServiceProvider, provideDeviceRepositoryProvider));
      // The root binding depends on most providers above, so it is assigned last; resolving it
      // pulls the whole graph into existence in the order its factory resolves its arguments.
      this.ekoConnectProvider = DoubleCheck.provider(EkoModule_EkoConnectProviderFactory.create(ekoModuleParam, applicationContextProvider, provideLoggerProvider, provideRecordingServiceProvider, provideLiveStreamServiceProvider, provideAuthRepoProvider, provideDeviceRepositoryProvider, provideTaskManagerProvider));
    }

    @Override
    public IEkoConnect ekoConnectSDK() {
      // Because ekoConnectProvider is cached, repeated calls on one component return the same
      // IEkoConnect, while a component built from a new builder gets its own graph.
      return ekoConnectProvider.get();
    }
  }
}
