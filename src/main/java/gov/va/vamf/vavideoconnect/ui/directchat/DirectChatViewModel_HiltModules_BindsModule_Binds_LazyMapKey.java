/*
 * Pairs the view model's fully qualified class name, the lazy key for the bind entry, with a
 * static field of that type.
 */
package gov.va.vamf.vavideoconnect.ui.directchat;

public final class DirectChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "gov.va.vamf.vavideoconnect.ui.directchat.DirectChatViewModel";

  static DirectChatViewModel keepFieldType;
}
