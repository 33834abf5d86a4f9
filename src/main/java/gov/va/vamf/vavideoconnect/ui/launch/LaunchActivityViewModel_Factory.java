/*
 * Builds LaunchActivityViewModel instances for the view-model map. The view model has a
 * no-argument constructor, so get() first creates it and then sets its vsisService field through
 * the members injector, asking the provider for a VsisService on every call.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;

public final class LaunchActivityViewModel_Factory implements Factory<LaunchActivityViewModel> {
  private final Provider<VsisService> vsisServiceProvider;

  private LaunchActivityViewModel_Factory(Provider<VsisService> vsisServiceProvider) {
    this.vsisServiceProvider = vsisServiceProvider;
  }

  @Override
  public LaunchActivityViewModel get() {
    LaunchActivityViewModel instance = newInstance();
    // The field is written only after construction, so it is still null while the constructor
    // runs.
    LaunchActivityViewModel_MembersInjector.injectVsisService(instance, vsisServiceProvider.get());
    return instance;
  }

  public static LaunchActivityViewModel_Factory create(Provider<VsisService> vsisServiceProvider) {
    return new LaunchActivityViewModel_Factory(vsisServiceProvider);
  }

  public static LaunchActivityViewModel newInstance() {
    return new LaunchActivityViewModel();
  }
}
