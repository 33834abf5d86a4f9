/*
 * Declares one method that injects dependencies into an E911 save-address dialog fragment.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

public interface E911SaveAddressDialogFragment_GeneratedInjector {
  void injectE911SaveAddressDialogFragment(E911SaveAddressDialogFragment e911SaveAddressDialogFragment);
}
