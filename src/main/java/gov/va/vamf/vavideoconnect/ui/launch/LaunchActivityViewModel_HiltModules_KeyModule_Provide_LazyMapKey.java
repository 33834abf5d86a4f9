/*
 * Holds the class name that keys LaunchActivityViewModel's entry in the view-model key set.
 */
package gov.va.vamf.vavideoconnect.ui.launch;

public final class LaunchActivityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LaunchActivityViewModel keepFieldType;

  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.launch.LaunchActivityViewModel";
}
