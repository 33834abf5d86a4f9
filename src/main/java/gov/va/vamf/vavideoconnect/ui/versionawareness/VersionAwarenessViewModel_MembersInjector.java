/*
 * Writes the VSIS service and config into the fields of a VersionAwarenessViewModel that already
 * exists. injectMembers takes one value from each provider and sets them in that order, service
 * then config. The static inject methods are also called directly by
 * VersionAwarenessViewModel_Factory after construction, so both paths set the fields the same way.
 */
package gov.va.vamf.vavideoconnect.ui.versionawareness;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;

public final class VersionAwarenessViewModel_MembersInjector implements MembersInjector<VersionAwarenessViewModel> {
  private final Provider<VsisService> serviceProvider;

  private final Provider<ConfigService> configProvider;

  private VersionAwarenessViewModel_MembersInjector(Provider<VsisService> serviceProvider,
      Provider<ConfigService> configProvider) {
    this.serviceProvider = serviceProvider;
    this.configProvider = configProvider;
  }

  @Override
  public void injectMembers(VersionAwarenessViewModel instance) {
    injectService(instance, serviceProvider.get());
    injectConfig(instance, configProvider.get());
  }

  /**
   * Only stores the providers; nothing is fetched until injectMembers runs.
   */
  public static MembersInjector<VersionAwarenessViewModel> create(
      Provider<VsisService> serviceProvider, Provider<ConfigService> configProvider) {
    return new VersionAwarenessViewModel_MembersInjector(serviceProvider, configProvider);
  }

  /**
   * The field is assigned directly, so it must not be private on the view model. A null argument
   * is stored without any check.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.versionawareness.VersionAwarenessViewModel.service")
  public static void injectService(VersionAwarenessViewModel instance, VsisService service) {
    instance.service = service;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.versionawareness.VersionAwarenessViewModel.config")
  public static void injectConfig(VersionAwarenessViewModel instance, ConfigService config) {
    instance.config = config;
  }
}
