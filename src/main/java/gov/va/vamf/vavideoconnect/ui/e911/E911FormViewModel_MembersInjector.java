/*
 * Writes three field dependencies into an existing E911FormViewModel: the resources provider, the
 * config service and the location service. injectMembers pulls a value from each held Provider and
 * passes it to the matching static setter. E911FormViewModel_Factory also calls these setters
 * directly after construction, so both paths assign the same fields in the same way.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.hilt.ResourcesProvider;
import gov.va.vamf.vavideoconnect.services.api.location.LocationService;
import gov.va.vamf.vavideoconnect.services.config.ConfigService;

public final class E911FormViewModel_MembersInjector implements MembersInjector<E911FormViewModel> {
  private final Provider<ResourcesProvider> resourcesProvider;

  private final Provider<ConfigService> configServiceProvider;

  private final Provider<LocationService> locationServiceProvider;

  private E911FormViewModel_MembersInjector(Provider<ResourcesProvider> resourcesProvider,
      Provider<ConfigService> configServiceProvider,
      Provider<LocationService> locationServiceProvider) {
    this.resourcesProvider = resourcesProvider;
    this.configServiceProvider = configServiceProvider;
    this.locationServiceProvider = locationServiceProvider;
  }

  @Override
  public void injectMembers(E911FormViewModel instance) {
    // Fields are set in a fixed order: resources, then config, then location. If a Provider
    // throws, the fields after it stay unset.
    injectResourcesProvider(instance, resourcesProvider.get());
    injectConfigService(instance, configServiceProvider.get());
    injectLocationService(instance, locationServiceProvider.get());
  }

  /**
   * Only stores the providers; none of them is queried until injectMembers runs.
   */
  public static MembersInjector<E911FormViewModel> create(
      Provider<ResourcesProvider> resourcesProvider, Provider<ConfigService> configServiceProvider,
      Provider<LocationService> locationServiceProvider) {
    return new E911FormViewModel_MembersInjector(resourcesProvider, configServiceProvider, locationServiceProvider);
  }

  /**
   * Each setter is a plain assignment with no other effect, so calling it again just replaces the
   * earlier value.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.e911.E911FormViewModel.resourcesProvider")
  public static void injectResourcesProvider(E911FormViewModel instance,
      ResourcesProvider resourcesProvider) {
    instance.resourcesProvider = resourcesProvider;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.e911.E911FormViewModel.configService")
  public static void injectConfigService(E911FormViewModel instance,
      ConfigService configService) {
    instance.configService = configService;
  }

  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.e911.E911FormViewModel.locationService")
  public static void injectLocationService(E911FormViewModel instance,
      LocationService locationService) {
    instance.locationService = locationService;
  }
}
