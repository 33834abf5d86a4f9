/*
 * Declares one method that injects dependencies into an E911 result dialog fragment.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

public interface E911ResultDialogFragment_GeneratedInjector {
  void injectE911ResultDialogFragment(E911ResultDialogFragment e911ResultDialogFragment);
}
