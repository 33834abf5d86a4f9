/*
 * Wraps the view_display_hide_names layout, whose LinearLayout root holds two required buttons.
 * The inflate overloads build the tree and pass it to bind. bind looks up the display-names button
 * and then the hide-names button, and returns a binding only when both exist. Otherwise it throws
 * a NullPointerException naming whichever id failed first.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ViewDisplayHideNamesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton displayNamesBtn;

  @NonNull
  public final AppCompatButton hideNamesBtn;

  private ViewDisplayHideNamesBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton displayNamesBtn, @NonNull AppCompatButton hideNamesBtn) {
    this.rootView = rootView;
    this.displayNamesBtn = displayNamesBtn;
    this.hideNamesBtn = hideNamesBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDisplayHideNamesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDisplayHideNamesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams, and attachment is done below. attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_display_hide_names, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDisplayHideNamesBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its id in 'id' for the error message.
    int id;
    // A null from either lookup breaks to the throw after this block, and the return is skipped.
    missingId: {
      id = R.id.displayNamesBtn;
      AppCompatButton displayNamesBtn = ViewBindings.findChildViewById(rootView, id);
      if (displayNamesBtn == null) {
        break missingId;
      }

      // Checked after displayNamesBtn, so it is reported only when the first button was found.
      id = R.id.hideNamesBtn;
      AppCompatButton hideNamesBtn = ViewBindings.findChildViewById(rootView, id);
      if (hideNamesBtn == null) {
        break missingId;
      }

      // The root is cast to LinearLayout. A tree with another root type throws ClassCastException
      // here.
      return new ViewDisplayHideNamesBinding((LinearLayout) rootView, displayNamesBtn, hideNamesBtn);
    }
    // If both buttons are missing, 'id' still holds R.id.displayNamesBtn, because the first failed
    // check breaks before the second id is assigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
