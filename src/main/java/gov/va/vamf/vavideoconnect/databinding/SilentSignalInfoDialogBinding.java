/*
 * Wraps the silent_signal_info_dialog layout, whose root is a LinearLayout holding five required
 * children: a button, a ConstraintLayout, an image and two text views. The inflate overloads build
 * the tree and delegate to bind. bind checks the children in a fixed order and either builds the
 * binding or throws a NullPointerException naming the first id it could not resolve.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class SilentSignalInfoDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button close;

  @NonNull
  public final ConstraintLayout constraint;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private SilentSignalInfoDialogBinding(@NonNull LinearLayout rootView, @NonNull Button close,
      @NonNull ConstraintLayout constraint, @NonNull ImageView icon, @NonNull TextView message,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.close = close;
    this.constraint = constraint;
    this.icon = icon;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SilentSignalInfoDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent LayoutParams. The caller is left to place the root, for
    // example as a dialog's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SilentSignalInfoDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so LayoutParams can be generated, and attaching happens below. A
    // true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.silent_signal_info_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SilentSignalInfoDialogBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its id in 'id' for the error message.
    int id;
    // A break from any check jumps past the return to the throw. The order of checks therefore
    // decides which id is reported when several are missing.
    missingId: {
      id = R.id.close;
      Button close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.constraint;
      ConstraintLayout constraint = ViewBindings.findChildViewById(rootView, id);
      if (constraint == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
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

      // The cast throws ClassCastException if the layout's root is ever changed from a
      // LinearLayout, even when all children are present.
      return new SilentSignalInfoDialogBinding((LinearLayout) rootView, close, constraint, icon,
          message, title);
    }
    // Converts the failing id, such as R.id.icon when close and constraint were found, into its
    // resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
