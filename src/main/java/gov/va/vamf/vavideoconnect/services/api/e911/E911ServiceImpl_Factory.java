/*
 * Supplies E911ServiceImpl instances to Dagger by wrapping a single E911ServiceApi provider. get()
 * resolves the API from that provider on each call and passes it to the constructor through
 * newInstance. Callers that already hold an API object can call newInstance directly.
 */
package gov.va.vamf.vavideoconnect.services.api.e911;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.services.retrofit.e911.E911ServiceApi;

public final class E911ServiceImpl_Factory implements Factory<E911ServiceImpl> {
  private final Provider<E911ServiceApi> e911ServiceApiProvider;

  private E911ServiceImpl_Factory(Provider<E911ServiceApi> e911ServiceApiProvider) {
    this.e911ServiceApiProvider = e911ServiceApiProvider;
  }

  @Override
  public E911ServiceImpl get() {
    return newInstance(e911ServiceApiProvider.get());
  }

  public static E911ServiceImpl_Factory create(Provider<E911ServiceApi> e911ServiceApiProvider) {
    return new E911ServiceImpl_Factory(e911ServiceApiProvider);
  }

  public static E911ServiceImpl newInstance(E911ServiceApi e911ServiceApi) {
    return new E911ServiceImpl(e911ServiceApi);
  }
}
