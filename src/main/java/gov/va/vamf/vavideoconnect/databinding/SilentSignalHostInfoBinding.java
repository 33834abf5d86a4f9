/*
 * Wraps the silent_signal_host_info layout so callers get its child views as typed fields instead
 * of looking up ids themselves. Either inflate overload builds the view tree and passes its root
 * to bind, and bind can also be called on a tree that is already inflated. bind looks up six
 * required children in a fixed order and returns a binding only when all are found. Otherwise it
 * throws, naming the first id that was missing. The root must be a LinearLayout because bind casts
 * it, and every field is final and set once by the private constructor.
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

public final class SilentSignalHostInfoBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot. The other fields expose the children
   * directly.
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

  private SilentSignalHostInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView blackLabel,
      @NonNull TextView bottomGroup, @NonNull AppCompatButton closeBtn,
      @NonNull TextView redLabel, @NonNull TextView title, @NonNull TextView topGroup) {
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
  public static SilentSignalHostInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no LayoutParams from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SilentSignalHostInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the inflater the parent with attachToRoot false lets it build LayoutParams that suit
    // the parent, and leaves attaching to the check below. When attachToParent is true, parent
    // must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.silent_signal_host_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SilentSignalHostInfoBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its id in 'id' for the error message.
    int id;
    // Each failed check breaks out of this labeled block, skipping the return and falling through
    // to the throw below. Only a tree with every required child reaches the constructor.
    missingId: {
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

      return new SilentSignalHostInfoBinding((LinearLayout) rootView, blackLabel, bottomGroup,
          closeBtn, redLabel, title, topGroup);
    }
    // getResourceName turns the integer id into its package-qualified name. For example, if
    // blackLabel is found but bottomGroup is not, 'id' still holds R.id.bottomGroup, and the
    // message ends in ":id/bottomGroup" rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
