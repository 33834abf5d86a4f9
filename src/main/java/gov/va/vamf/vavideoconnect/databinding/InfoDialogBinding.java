/*
 * Holds typed references to the views of the info_dialog layout. inflate builds the view tree and
 * hands its root to bind, which finds each required child by id, throws if one is absent, and
 * passes all of them to the private constructor. After that the object only returns the stored
 * views and never queries the tree again.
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

public final class InfoDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton dismissBtn;

  @NonNull
  public final AppCompatButton eulaBtn;

  @NonNull
  public final AppCompatButton helpBtn;

  /**
   * This is not a separate child view: bind fills it with the root itself, so replaceLayout and
   * getRoot() return the same LinearLayout object.
   */
  @NonNull
  public final LinearLayout replaceLayout;

  @NonNull
  public final TextView title;

  private InfoDialogBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton dismissBtn,
      @NonNull AppCompatButton eulaBtn, @NonNull AppCompatButton helpBtn,
      @NonNull LinearLayout replaceLayout, @NonNull TextView title) {
    this.rootView = rootView;
    this.dismissBtn = dismissBtn;
    this.eulaBtn = eulaBtn;
    this.helpBtn = helpBtn;
    this.replaceLayout = replaceLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params from
    // parent without adding it. Attaching is then done by hand, so parent must be non-null
    // whenever attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.info_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child; a missing one breaks out with its id.
    int id;
    // id always holds the last id tried, so after a break it names the first missing child in
    // lookup order. For example, if helpBtn and title are both absent, the message reports
    // helpBtn.
    missingId: {
      id = R.id.dismissBtn;
      AppCompatButton dismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dismissBtn == null) {
        break missingId;
      }

      id = R.id.eulaBtn;
      AppCompatButton eulaBtn = ViewBindings.findChildViewById(rootView, id);
      if (eulaBtn == null) {
        break missingId;
      }

      id = R.id.helpBtn;
      AppCompatButton helpBtn = ViewBindings.findChildViewById(rootView, id);
      if (helpBtn == null) {
        break missingId;
      }

      LinearLayout replaceLayout = (LinearLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after every lookup succeeds, so a root that is not a LinearLayout
      // throws ClassCastException here rather than the missing-view error.
      return new InfoDialogBinding((LinearLayout) rootView, dismissBtn, eulaBtn, helpBtn,
          replaceLayout, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
