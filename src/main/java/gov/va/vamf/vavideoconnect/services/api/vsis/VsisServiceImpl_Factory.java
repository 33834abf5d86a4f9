/*
 * Produces VsisServiceImpl objects in two stages. get() first builds the instance through
 * newInstance from the VsisServiceApi and VsisConnection providers. It then sets the instance's
 * appVersion field through VsisServiceImpl_MembersInjector.injectAppVersion, using the third
 * provider. The order matters because the field can only be written once the object exists.
 * Calling newInstance alone returns an object whose appVersion has not been set.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisConnection;
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisServiceApi;

public final class VsisServiceImpl_Factory implements Factory<VsisServiceImpl> {
  private final Provider<VsisServiceApi> vsisServiceApiProvider;

  private final Provider<VsisConnection> vsisConnectionProvider;

  /**
   * Supplies the string that is written into appVersion after construction, not passed to the
   * constructor.
   */
  private final Provider<String> appVersionProvider;

  private VsisServiceImpl_Factory(Provider<VsisServiceApi> vsisServiceApiProvider,
      Provider<VsisConnection> vsisConnectionProvider, Provider<String> appVersionProvider) {
    this.vsisServiceApiProvider = vsisServiceApiProvider;
    this.vsisConnectionProvider = vsisConnectionProvider;
    this.appVersionProvider = appVersionProvider;
  }

  @Override
  public VsisServiceImpl get() {
    VsisServiceImpl instance = newInstance(vsisServiceApiProvider.get(), vsisConnectionProvider.get());
    VsisServiceImpl_MembersInjector.injectAppVersion(instance, appVersionProvider.get());
    return instance;
  }

  public static VsisServiceImpl_Factory create(Provider<VsisServiceApi> vsisServiceApiProvider,
      Provider<VsisConnection> vsisConnectionProvider, Provider<String> appVersionProvider) {
    return new VsisServiceImpl_Factory(vsisServiceApiProvider, vsisConnectionProvider, appVersionProvider);
  }

  public static VsisServiceImpl newInstance(VsisServiceApi vsisServiceApi,
      VsisConnection vsisConnection) {
    return new VsisServiceImpl(vsisServiceApi, vsisConnection);
  }
}
