/*
 * Hilt_ConferenceActivity casts its component to this type to inject the activity.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference;

public interface ConferenceActivity_GeneratedInjector {
  void injectConferenceActivity(ConferenceActivity conferenceActivity);
}
