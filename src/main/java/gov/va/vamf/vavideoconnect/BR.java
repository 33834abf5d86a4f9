/*
 * Fixed integer ids for binding names: _all 0, viewModel 1.
 */
package gov.va.vamf.vavideoconnect;

public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
