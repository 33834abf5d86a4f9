/*
 * Declares one method that injects dependencies into an E911 form dialog fragment.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

public interface E911FormDialogFragment_GeneratedInjector {
  void injectE911FormDialogFragment(E911FormDialogFragment e911FormDialogFragment);
}
