/*
 * Writes the appVersion field of an existing VsisServiceImpl. injectMembers asks the stored
 * provider for the string and delegates to the static injectAppVersion. The factory also calls
 * injectAppVersion directly, so both paths set the field the same way.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import javax.inject.Named;

public final class VsisServiceImpl_MembersInjector implements MembersInjector<VsisServiceImpl> {
  private final Provider<String> appVersionProvider;

  private VsisServiceImpl_MembersInjector(Provider<String> appVersionProvider) {
    this.appVersionProvider = appVersionProvider;
  }

  public static MembersInjector<VsisServiceImpl> create(Provider<String> appVersionProvider) {
    return new VsisServiceImpl_MembersInjector(appVersionProvider);
  }

  @Override
  public void injectMembers(VsisServiceImpl instance) {
    injectAppVersion(instance, appVersionProvider.get());
  }

  /**
   * The Named qualifier ties this parameter to the string bound under the name appVersion.
   */
  @Named("appVersion")
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.services.api.vsis.VsisServiceImpl.appVersion")
  public static void injectAppVersion(VsisServiceImpl instance, String appVersion) {
    instance.appVersion = appVersion;
  }
}
