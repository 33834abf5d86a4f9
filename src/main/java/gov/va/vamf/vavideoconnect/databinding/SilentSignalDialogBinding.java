/*
 * Binds a silent-signal dialog layout whose root is a LinearLayout. It exposes a close button and
 * five text views: a title, two labels and two group texts. Both inflate overloads end in bind.
 * bind requires all six views and throws on the first missing one, so a returned binding holds
 * every field.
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

public final class SilentSignalDialogBinding implements ViewBinding {
  /**
   * Exposed through getRoot typed as LinearLayout, unlike the ConstraintLayout roots of the other
   * dialog bindings.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView blackLabel;

  @NonNull
  public final TextView bottomGroup;

  @NonNull
  public final AppCompatButton closeBtn;

  @NonNull
  public final TextView redLabel;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView topGroup;

  private SilentSignalDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView blackLabel,
      @NonNull TextView bottomGroup, @NonNull AppCompatButton closeBtn, @NonNull TextView redLabel,
      @NonNull TextView title, @NonNull TextView topGroup) {
    this.rootView = rootView;
    this.blackLabel = blackLabel;
    this.bottomGroup = bottomGroup;
    this.closeBtn = closeBtn;
    this.redLabel = redLabel;
    this.title = title;
    this.topGroup = topGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SilentSignalDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SilentSignalDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and uses the parent only for layout parameters. When attachToParent is
    // true, the parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.silent_signal_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SilentSignalDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID kept for the error message.
    int id;
    // A failed lookup breaks out of this block with its ID still held in id, for the error after
    // the block.
    missingId: {
      // Lookups go in alphabetical field order. If blackLabel and topGroup are both absent, only
      // blackLabel is reported.
      id = R.id.blackLabel;
      TextView blackLabel = ViewBindings.findChildViewById(rootView, id);
      if (blackLabel == null) {
        break missingId;
      }

      id = R.id.bottomGroup;
      TextView bottomGroup = ViewBindings.findChildViewById(rootView, id);
      if (bottomGroup == null) {
        break missingId;
      }

      id = R.id.closeBtn;
      // Expected to be an AppCompatButton. A view of another type with this ID fails the
      // assignment with ClassCastException instead of being reported as missing.
      AppCompatButton closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.redLabel;
      TextView redLabel = ViewBindings.findChildViewById(rootView, id);
      if (redLabel == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topGroup;
      TextView topGroup = ViewBindings.findChildViewById(rootView, id);
      if (topGroup == null) {
        break missingId;
      }

      // The LinearLayout cast runs after all six lookups pass. A root of another type fails here
      // with ClassCastException.
      return new SilentSignalDialogBinding((LinearLayout) rootView, blackLabel, bottomGroup,
          closeBtn, redLabel, title, topGroup);
    }
    // Converts the failed ID to its package:type/entry resource name, so the exception names the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
