/*
 * Wraps the call toolbar layout so callers reach its seven image controls and the enclosing linear
 * layout through final fields, without repeated view lookups. Both inflate overloads create the
 * view tree and pass it to bind, and bind can also be called on a tree that already exists. Bind
 * finds each child by ID in a fixed order and builds the instance only when every child is
 * present. The first ID that cannot be found is turned into its resource name and reported through
 * a NullPointerException, so a layout that drops or renames a control fails at binding time rather
 * than later.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class CallToolbarBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the same object as the wrapper field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView hangupBtn;

  @NonNull
  public final ImageView moreControlBtn;

  @NonNull
  public final ImageView toggleCCBtn;

  @NonNull
  public final ImageView toggleCameraBtn;

  @NonNull
  public final ImageView toggleMicBtn;

  @NonNull
  public final ImageView toggleRaiseHandBtn;

  @NonNull
  public final ImageView toggleVideoBtn;

  @NonNull
  public final LinearLayout wrapper;

  private CallToolbarBinding(@NonNull LinearLayout rootView, @NonNull ImageView hangupBtn,
      @NonNull ImageView moreControlBtn, @NonNull ImageView toggleCCBtn,
      @NonNull ImageView toggleCameraBtn, @NonNull ImageView toggleMicBtn,
      @NonNull ImageView toggleRaiseHandBtn, @NonNull ImageView toggleVideoBtn,
      @NonNull LinearLayout wrapper) {
    this.rootView = rootView;
    this.hangupBtn = hangupBtn;
    this.moreControlBtn = moreControlBtn;
    this.toggleCCBtn = toggleCCBtn;
    this.toggleCameraBtn = toggleCameraBtn;
    this.toggleMicBtn = toggleMicBtn;
    this.toggleRaiseHandBtn = toggleRaiseHandBtn;
    this.toggleVideoBtn = toggleVideoBtn;
    this.wrapper = wrapper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with the attach flag forced to false, so the parent only supplies layout parameters,
   * then adds the view itself when asked. Passing true with a null parent fails at addView.
   */
  @NonNull
  public static CallToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.call_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallToolbarBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up and is set before each search, so after a break it names the
    // first missing control. If hangupBtn and toggleMicBtn are both absent, only hangupBtn's ID is
    // reported because it is searched first.
    int id;
    missingId: {
      id = R.id.hangupBtn;
      ImageView hangupBtn = ViewBindings.findChildViewById(rootView, id);
      if (hangupBtn == null) {
        break missingId;
      }

      id = R.id.moreControlBtn;
      ImageView moreControlBtn = ViewBindings.findChildViewById(rootView, id);
      if (moreControlBtn == null) {
        break missingId;
      }

      id = R.id.toggleCCBtn;
      ImageView toggleCCBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleCCBtn == null) {
        break missingId;
      }

      id = R.id.toggleCameraBtn;
      ImageView toggleCameraBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleCameraBtn == null) {
        break missingId;
      }

      id = R.id.toggleMicBtn;
      ImageView toggleMicBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleMicBtn == null) {
        break missingId;
      }

      id = R.id.toggleRaiseHandBtn;
      ImageView toggleRaiseHandBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleRaiseHandBtn == null) {
        break missingId;
      }

      id = R.id.toggleVideoBtn;
      ImageView toggleVideoBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleVideoBtn == null) {
        break missingId;
      }

      // The wrapper is the root itself, cast rather than searched for, because the child lookup
      // only looks below the root. A root that is not a LinearLayout throws ClassCastException
      // here.
      LinearLayout wrapper = (LinearLayout) rootView;

      return new CallToolbarBinding((LinearLayout) rootView, hangupBtn, moreControlBtn, toggleCCBtn,
          toggleCameraBtn, toggleMicBtn, toggleRaiseHandBtn, toggleVideoBtn, wrapper);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
