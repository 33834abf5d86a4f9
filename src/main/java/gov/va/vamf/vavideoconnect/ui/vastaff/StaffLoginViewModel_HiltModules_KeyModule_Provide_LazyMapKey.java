/*
 * Holds the class name that keys StaffLoginViewModel's entry in the view-model key set.
 */
package gov.va.vamf.vavideoconnect.ui.vastaff;

public final class StaffLoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static StaffLoginViewModel keepFieldType;

  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.vastaff.StaffLoginViewModel";
}
