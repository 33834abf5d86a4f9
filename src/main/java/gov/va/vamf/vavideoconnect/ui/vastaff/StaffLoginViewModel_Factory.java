/*
 * Builds StaffLoginViewModel by passing a VmrHistoryRepository from the provider into its
 * constructor. create() stores the provider, get() asks it for a repository each time, and
 * newInstance() performs the construction, which lets callers that already hold a repository skip
 * the provider.
 */
package gov.va.vamf.vavideoconnect.ui.vastaff;

import dagger.internal.Factory;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.data.repository.VmrHistoryRepository;

public final class StaffLoginViewModel_Factory implements Factory<StaffLoginViewModel> {
  private final Provider<VmrHistoryRepository> repositoryProvider;

  private StaffLoginViewModel_Factory(Provider<VmrHistoryRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public StaffLoginViewModel get() {
    // The repository is fetched per call, so the provider decides whether instances are shared.
    return newInstance(repositoryProvider.get());
  }

  public static StaffLoginViewModel_Factory create(
      Provider<VmrHistoryRepository> repositoryProvider) {
    return new StaffLoginViewModel_Factory(repositoryProvider);
  }

  public static StaffLoginViewModel newInstance(VmrHistoryRepository repository) {
    return new StaffLoginViewModel(repository);
  }
}
