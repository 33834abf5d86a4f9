/*
 * Supplies LocationServiceImp instances to Dagger from one LocationServiceApi provider. get()
 * resolves the API again on each call and constructs the service through newInstance.
 */
package gov.va.vamf.vavideoconnect.services.api.location;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.retrofit.location.LocationServiceApi;

public final class LocationServiceImp_Factory implements Factory<LocationServiceImp> {
  /**
   * Holds the LocationServiceApi provider whose value becomes the only constructor argument of
   * each LocationServiceImp.
   */
  private final Provider<LocationServiceApi> fuzzySearchApiProvider;

  private LocationServiceImp_Factory(Provider<LocationServiceApi> fuzzySearchApiProvider) {
    this.fuzzySearchApiProvider = fuzzySearchApiProvider;
  }

  @Override
  public LocationServiceImp get() {
    return newInstance(fuzzySearchApiProvider.get());
  }

  public static LocationServiceImp_Factory create(
      Provider<LocationServiceApi> fuzzySearchApiProvider) {
    return new LocationServiceImp_Factory(fuzzySearchApiProvider);
  }

  public static LocationServiceImp newInstance(LocationServiceApi fuzzySearchApi) {
    return new LocationServiceImp(fuzzySearchApi);
  }
}
