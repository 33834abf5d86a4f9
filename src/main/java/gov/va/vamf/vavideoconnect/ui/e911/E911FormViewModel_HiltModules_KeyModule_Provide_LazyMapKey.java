/*
 * Records the fully qualified E911FormViewModel name that keys KeyModule's lazy map entry.
 */
package gov.va.vamf.vavideoconnect.ui.e911;

public final class E911FormViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.e911.E911FormViewModel";

  static E911FormViewModel keepFieldType;
}
