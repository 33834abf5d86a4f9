/*
 * Contract a component implements to inject fields into a ClearVMRHistoryFragment.
 */
package gov.va.vamf.vavideoconnect.ui.vastaff;

public interface ClearVMRHistoryFragment_GeneratedInjector {
  void injectClearVMRHistoryFragment(ClearVMRHistoryFragment clearVMRHistoryFragment);
}
