/*
 * Keeps the view model's fully qualified name as its string key, plus a field typed to that class.
 */
package gov.va.vamf.vavideoconnect.ui.versionawareness;

public final class VersionAwarenessViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.versionawareness.VersionAwarenessViewModel";

  static VersionAwarenessViewModel keepFieldType;
}
