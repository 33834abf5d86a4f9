/*
 * Contract through which a component injects fields into a VVCBaseActivity.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

public interface VVCBaseActivity_GeneratedInjector {
  void injectVVCBaseActivity(VVCBaseActivity vVCBaseActivity);
}
