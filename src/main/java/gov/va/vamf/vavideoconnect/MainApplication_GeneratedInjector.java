/*
 * Declares the one injection method for MainApplication, which SingletonC inherits.
 */
package gov.va.vamf.vavideoconnect;

public interface MainApplication_GeneratedInjector {
  void injectMainApplication(MainApplication mainApplication);
}
