/*
 * Sets LaunchActivityViewModel's vsisService field after construction. injectMembers() takes a
 * VsisService from the provider and passes it to the static injectVsisService(). The factory also
 * calls that static method directly, so both paths write the field the same way.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;

public final class LaunchActivityViewModel_MembersInjector implements MembersInjector<LaunchActivityViewModel> {
  private final Provider<VsisService> vsisServiceProvider;

  private LaunchActivityViewModel_MembersInjector(Provider<VsisService> vsisServiceProvider) {
    this.vsisServiceProvider = vsisServiceProvider;
  }

  @Override
  public void injectMembers(LaunchActivityViewModel instance) {
    injectVsisService(instance, vsisServiceProvider.get());
  }

  public static MembersInjector<LaunchActivityViewModel> create(
      Provider<VsisService> vsisServiceProvider) {
    return new LaunchActivityViewModel_MembersInjector(vsisServiceProvider);
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.launch.LaunchActivityViewModel.vsisService")
  public static void injectVsisService(LaunchActivityViewModel instance, VsisService vsisService) {
    // This is a direct field write, so vsisService must stay non-private and visible within this
    // package.
    instance.vsisService = vsisService;
  }
}
