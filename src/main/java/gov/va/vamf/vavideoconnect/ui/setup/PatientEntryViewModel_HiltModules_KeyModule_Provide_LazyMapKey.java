/*
 * Holds the class name that keys PatientEntryViewModel's entry in the view-model key set.
 */
package gov.va.vamf.vavideoconnect.ui.setup;

public final class PatientEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PatientEntryViewModel keepFieldType;

  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.setup.PatientEntryViewModel";
}
