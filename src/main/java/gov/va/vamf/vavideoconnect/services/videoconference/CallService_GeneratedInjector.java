/*
 * Declares the hook through which a component injects the fields of a CallService.
 */
package gov.va.vamf.vavideoconnect.services.videoconference;

public interface CallService_GeneratedInjector {
  void injectCallService(CallService callService);
}
