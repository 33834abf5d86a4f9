/*
 * Dagger factory for VmrHistoryRepository. create wraps a VmrHistoryDao provider, and each get()
 * fetches a DAO and hands it to newInstance, which constructs a new repository on every call.
 */
package gov.va.vamf.vavideoconnect.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.data.db.VmrHistoryDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class VmrHistoryRepository_Factory implements Factory<VmrHistoryRepository> {
  private final Provider<VmrHistoryDao> dataSourceProvider;

  private VmrHistoryRepository_Factory(Provider<VmrHistoryDao> dataSourceProvider) {
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public VmrHistoryRepository get() {
    return newInstance(dataSourceProvider.get());
  }

  public static VmrHistoryRepository_Factory create(Provider<VmrHistoryDao> dataSourceProvider) {
    return new VmrHistoryRepository_Factory(dataSourceProvider);
  }

  // Direct construction path for callers that already have a VmrHistoryDao and need no provider.
  public static VmrHistoryRepository newInstance(VmrHistoryDao dataSource) {
    return new VmrHistoryRepository(dataSource);
  }
}
