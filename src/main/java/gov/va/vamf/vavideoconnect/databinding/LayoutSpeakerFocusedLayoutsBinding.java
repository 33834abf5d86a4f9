/*
 * Binds R.layout.layout_speaker_focused_layouts, a ConstraintLayout holding a title, four
 * ImageViews and one Flow, to typed fields. Both inflate overloads inflate the layout and delegate
 * to bind. bind checks each child in a fixed order and builds the instance only when all are
 * found; otherwise it throws and names the first id that was missing.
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

public final class LayoutSpeakerFocusedLayoutsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView layout121;

  @NonNull
  public final ImageView layout133;

  @NonNull
  public final ImageView layout17;

  /**
   * Bound to R.id.layout_1_7n1_21n2_21; each field name is its XML id with the underscores
   * removed, so renaming an id in the layout renames the field.
   */
  @NonNull
  public final Flow layout17n121n221;

  @NonNull
  public final ImageView layout221;

  @NonNull
  public final TextView title;

  private LayoutSpeakerFocusedLayoutsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView layout121, @NonNull ImageView layout133, @NonNull ImageView layout17,
      @NonNull Flow layout17n121n221, @NonNull ImageView layout221, @NonNull TextView title) {
    this.rootView = rootView;
    this.layout121 = layout121;
    this.layout133 = layout133;
    this.layout17 = layout17;
    this.layout17n121n221 = layout17n121n221;
    this.layout221 = layout221;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSpeakerFocusedLayoutsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's XML layout params have nothing to resolve against, so a caller
    // that adds the view itself should supply its own params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSpeakerFocusedLayoutsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not told to attach because that would return parent instead of root; the
    // addView below does the attaching. A null parent combined with true throws at addView.
    View root = inflater.inflate(R.layout.layout_speaker_focused_layouts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSpeakerFocusedLayoutsBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block by break skips the constructor; id still holds the lookup that failed.
    missingId: {
      id = R.id.layout_1_21;
      ImageView layout121 = ViewBindings.findChildViewById(rootView, id);
      if (layout121 == null) {
        break missingId;
      }

      id = R.id.layout_1_33;
      ImageView layout133 = ViewBindings.findChildViewById(rootView, id);
      if (layout133 == null) {
        break missingId;
      }

      id = R.id.layout_1_7;
      ImageView layout17 = ViewBindings.findChildViewById(rootView, id);
      if (layout17 == null) {
        break missingId;
      }

      id = R.id.layout_1_7n1_21n2_21;
      Flow layout17n121n221 = ViewBindings.findChildViewById(rootView, id);
      if (layout17n121n221 == null) {
        break missingId;
      }

      id = R.id.layout_2_21;
      ImageView layout221 = ViewBindings.findChildViewById(rootView, id);
      if (layout221 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException for a root of any other type.
      return new LayoutSpeakerFocusedLayoutsBinding((ConstraintLayout) rootView, layout121,
          layout133, layout17, layout17n121n221, layout221, title);
    }
    // For example, if only layout_2_21 is missing, the first four lookups pass and the message
    // ends in id/layout_2_21.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
