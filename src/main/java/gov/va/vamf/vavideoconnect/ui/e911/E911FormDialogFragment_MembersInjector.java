/*
 * Fills the resourcesProvider field of an E911FormDialogFragment from a Provider held by this
 * injector. The value is read each time injectMembers runs.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;

import gov.va.vamf.vavideoconnect.hilt.ResourcesProvider;

public final class E911FormDialogFragment_MembersInjector implements MembersInjector<E911FormDialogFragment> {
  private final Provider<ResourcesProvider> resourcesProvider;

  private E911FormDialogFragment_MembersInjector(Provider<ResourcesProvider> resourcesProvider) {
    this.resourcesProvider = resourcesProvider;
  }

  @Override
  public void injectMembers(E911FormDialogFragment instance) {
    // get() is called on every injection, so the fragment receives whatever the provider yields at
    // that moment; nothing is cached here.
    injectResourcesProvider(instance, resourcesProvider.get());
  }

  public static MembersInjector<E911FormDialogFragment> create(
      Provider<ResourcesProvider> resourcesProvider) {
    return new E911FormDialogFragment_MembersInjector(resourcesProvider);
  }

  /**
   * Assigns the field directly, so the field must be visible within this package.
   */
  @InjectedFieldSignature("gov.va.vamf.vavideoconnect.ui.e911.E911FormDialogFragment.resourcesProvider")
  public static void injectResourcesProvider(E911FormDialogFragment instance,
      ResourcesProvider resourcesProvider) {
    instance.resourcesProvider = resourcesProvider;
  }
}
