/*
 * Holds typed references to the views of R.layout.layout_equally_focused_layouts: a
 * ConstraintLayout root, a title TextView, five ImageViews and two Flow helpers. Both inflate
 * overloads build the view tree and hand its root to bind. bind looks up every required child by
 * id and passes them all to the private constructor, so an instance exists only once every field
 * is non-null. Callers can also call bind directly on a tree they inflated themselves, provided
 * its root is a ConstraintLayout.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class LayoutEquallyFocusedLayoutsBinding implements ViewBinding {
  /**
   * The root is kept private and exposed through getRoot, whose return type narrows ViewBinding's
   * View to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView layout10;

  @NonNull
  public final Flow layout10n40n33;

  @NonNull
  public final ImageView layout33;

  @NonNull
  public final ImageView layout40;

  @NonNull
  public final ImageView layout44;

  @NonNull
  public final Flow layout44n55;

  @NonNull
  public final ImageView layout55;

  @NonNull
  public final TextView title;

  private LayoutEquallyFocusedLayoutsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView layout10, @NonNull Flow layout10n40n33, @NonNull ImageView layout33,
      @NonNull ImageView layout40, @NonNull ImageView layout44, @NonNull Flow layout44n55,
      @NonNull ImageView layout55, @NonNull TextView title) {
    this.rootView = rootView;
    this.layout10 = layout10;
    this.layout10n40n33 = layout10n40n33;
    this.layout33 = layout33;
    this.layout40 = layout40;
    this.layout44 = layout44;
    this.layout44n55 = layout44n55;
    this.layout55 = layout55;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEquallyFocusedLayoutsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEquallyFocusedLayoutsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent so the root's XML layout params resolve against it. attachToParent
    // is false here because passing true would return the parent instead of the new root, so
    // attaching is done by addView. A null parent with attachToParent true fails at addView with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.layout_equally_focused_layouts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEquallyFocusedLayoutsBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id before its lookup, so after a break id holds the first child not found;
    // the order of the steps decides which child is reported when several are missing.
    missingId: {
      id = R.id.layout_1_0;
      ImageView layout10 = ViewBindings.findChildViewById(rootView, id);
      if (layout10 == null) {
        break missingId;
      }

      id = R.id.layout_1_0n4_0n3_3;
      Flow layout10n40n33 = ViewBindings.findChildViewById(rootView, id);
      if (layout10n40n33 == null) {
        break missingId;
      }

      id = R.id.layout_3_3;
      ImageView layout33 = ViewBindings.findChildViewById(rootView, id);
      if (layout33 == null) {
        break missingId;
      }

      id = R.id.layout_4_0;
      ImageView layout40 = ViewBindings.findChildViewById(rootView, id);
      if (layout40 == null) {
        break missingId;
      }

      id = R.id.layout_4_4;
      ImageView layout44 = ViewBindings.findChildViewById(rootView, id);
      if (layout44 == null) {
        break missingId;
      }

      id = R.id.layout_4_4n5_5;
      Flow layout44n55 = ViewBindings.findChildViewById(rootView, id);
      if (layout44n55 == null) {
        break missingId;
      }

      id = R.id.layout_5_5;
      ImageView layout55 = ViewBindings.findChildViewById(rootView, id);
      if (layout55 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout, even when every
      // child was found.
      return new LayoutEquallyFocusedLayoutsBinding((ConstraintLayout) rootView, layout10,
          layout10n40n33, layout33, layout40, layout44, layout44n55, layout55, title);
    }
    // For example, if layout_3_3 is absent, the lookups of layout_1_0 and layout_1_0n4_0n3_3
    // succeed, id is left at R.id.layout_3_3, and the message ends in id/layout_3_3.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
