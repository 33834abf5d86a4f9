/*
 * Keeps the view model's fully qualified name as its string key, plus a field typed to that class.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference;

public final class ConferenceActivityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel";

  static ConferenceActivityViewModel keepFieldType;
}
