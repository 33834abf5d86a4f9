/*
 * Dagger factory for SavedPeripheralRepository. create wraps a SavedPeripheralDao provider, and
 * each get() pulls a DAO from it and passes it to newInstance, so every get() call constructs a
 * new repository.
 */
package gov.va.vamf.vavideoconnect.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.data.db.SavedPeripheralDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SavedPeripheralRepository_Factory implements Factory<SavedPeripheralRepository> {
  private final Provider<SavedPeripheralDao> dataSourceProvider;

  private SavedPeripheralRepository_Factory(Provider<SavedPeripheralDao> dataSourceProvider) {
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public SavedPeripheralRepository get() {
    return newInstance(dataSourceProvider.get());
  }

  public static SavedPeripheralRepository_Factory create(
      Provider<SavedPeripheralDao> dataSourceProvider) {
    return new SavedPeripheralRepository_Factory(dataSourceProvider);
  }

  // Lets code that already holds a DAO build the repository directly, without going through a
  // provider.
  public static SavedPeripheralRepository newInstance(SavedPeripheralDao dataSource) {
    return new SavedPeripheralRepository(dataSource);
  }
}
