/*
 * Binds a silent-signal dismissal dialog with a LinearLayout root. It exposes a close button and
 * three text views for the title, label and message. Both inflate paths end in bind, which
 * requires all four views and throws if any is missing.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class SilentSignalDismissDialogBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton close;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private SilentSignalDismissDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton close, @NonNull TextView label, @NonNull TextView message,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.close = close;
    this.label = label;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SilentSignalDismissDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SilentSignalDismissDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view itself. The parent only supplies layout parameters, and
    // addView below performs the attach when attachToParent is true.
    View root = inflater.inflate(R.layout.silent_signal_dismiss_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SilentSignalDismissDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID kept for the error message.
    int id;
    // The first missing view breaks out of this block. The stored ID is then used to build the
    // error.
    missingId: {
      // Checked first, so a layout missing both close and title reports close.
      id = R.id.close;
      AppCompatButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a LinearLayout. The cast runs only after all four children are found.
      return new SilentSignalDismissDialogBinding((LinearLayout) rootView, close, label, message,
          title);
    }
    // Reached only when a lookup returned null. The numeric ID is turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
