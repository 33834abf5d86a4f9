/*
 * Builds PatientEntryViewModel by constructor injection. get() asks the provider for a
 * LocationService and passes it to newInstance(), which calls the constructor, while create()
 * wraps the provider so get() can be called later.
 */
package gov.va.vamf.vavideoconnect.ui.setup;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.api.location.LocationService;

public final class PatientEntryViewModel_Factory implements Factory<PatientEntryViewModel> {
  private final Provider<LocationService> locationServiceProvider;

  private PatientEntryViewModel_Factory(Provider<LocationService> locationServiceProvider) {
    this.locationServiceProvider = locationServiceProvider;
  }

  @Override
  public PatientEntryViewModel get() {
    // A LocationService is requested anew on every call to get().
    return newInstance(locationServiceProvider.get());
  }

  public static PatientEntryViewModel_Factory create(
      Provider<LocationService> locationServiceProvider) {
    return new PatientEntryViewModel_Factory(locationServiceProvider);
  }

  public static PatientEntryViewModel newInstance(LocationService locationService) {
    return new PatientEntryViewModel(locationService);
  }
}
