/*
 * Declares the component method that fills in a MainActivity's injected fields.
 */
package gov.va.vamf.vavideoconnect.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
