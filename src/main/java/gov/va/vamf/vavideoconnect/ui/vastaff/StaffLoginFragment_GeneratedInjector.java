/*
 * Contract a component implements to inject fields into a StaffLoginFragment.
 */
package gov.va.vamf.vavideoconnect.ui.vastaff;

public interface StaffLoginFragment_GeneratedInjector {
  void injectStaffLoginFragment(StaffLoginFragment staffLoginFragment);
}
