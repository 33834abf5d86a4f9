/*
 * Contract the component implements to inject a LaunchScreen; Hilt_LaunchScreen.inject() calls it.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

public interface LaunchScreen_GeneratedInjector {
  void injectLaunchScreen(LaunchScreen launchScreen);
}
