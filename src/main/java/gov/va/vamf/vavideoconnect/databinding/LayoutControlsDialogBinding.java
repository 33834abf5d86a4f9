/*
 * Holds typed references to the layout_controls_dialog views. Two of its fields are whole binding
 * objects for nested sections rather than single views. inflate builds the tree and calls bind,
 * which checks each required child, passes the two section views to their own bind methods, and
 * looks up an optional spacer that may be null. Unlike the other bindings, the root is kept as a
 * plain View, so no cast is made on it.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class LayoutControlsDialogBinding implements ViewBinding {
  /**
   * Plain View rather than a specific layout class, so bind accepts a root of any class, and
   * getRoot returns View.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatButton dismissBtn;

  /**
   * Holds a binding object built by calling LayoutEquallyFocusedLayoutsBinding.bind on the child
   * found at equally_focused_layouts, not the child view itself.
   */
  @NonNull
  public final LayoutEquallyFocusedLayoutsBinding equallyFocusedLayouts;

  /**
   * layouts is a ConstraintLayout Flow helper and must be present, or bind throws.
   */
  @NonNull
  public final Flow layouts;

  /**
   * The only nullable field. Callers must check spacer for null before using it, since bind stores
   * whatever the lookup returns.
   */
  @Nullable
  public final View spacer;

  @NonNull
  public final LayoutSpeakerFocusedLayoutsBinding speakerFocusedLayouts;

  @NonNull
  public final TextView title;

  private LayoutControlsDialogBinding(@NonNull View rootView, @NonNull AppCompatButton dismissBtn,
      @NonNull LayoutEquallyFocusedLayoutsBinding equallyFocusedLayouts, @NonNull Flow layouts,
      @Nullable View spacer, @NonNull LayoutSpeakerFocusedLayoutsBinding speakerFocusedLayouts,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.dismissBtn = dismissBtn;
    this.equallyFocusedLayouts = equallyFocusedLayouts;
    this.layouts = layouts;
    this.spacer = spacer;
    this.speakerFocusedLayouts = speakerFocusedLayouts;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutControlsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutControlsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_controls_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutControlsDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child; a missing one breaks out with its id.
    int id;
    missingId: {
      // The ids here are snake_case (dismiss_btn), while the field names are camel case
      // (dismissBtn).
      id = R.id.dismiss_btn;
      AppCompatButton dismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dismissBtn == null) {
        break missingId;
      }

      id = R.id.equally_focused_layouts;
      View equallyFocusedLayouts = ViewBindings.findChildViewById(rootView, id);
      if (equallyFocusedLayouts == null) {
        break missingId;
      }
      // The child is known to be non-null when it is passed on. Any exception thrown by the nested
      // bind is not caught here and propagates directly, bypassing the missing-id message below.
      LayoutEquallyFocusedLayoutsBinding binding_equallyFocusedLayouts = LayoutEquallyFocusedLayoutsBinding.bind(equallyFocusedLayouts);

      id = R.id.layouts;
      Flow layouts = ViewBindings.findChildViewById(rootView, id);
      if (layouts == null) {
        break missingId;
      }

      // The spacer is optional and may be absent in some layout variants.
      View spacer = ViewBindings.findChildViewById(rootView, R.id.spacer);

      // The spacer lookup above leaves id unchanged and never breaks, so a null spacer is simply
      // stored, and id next changes here.
      id = R.id.speaker_focused_layouts;
      View speakerFocusedLayouts = ViewBindings.findChildViewById(rootView, id);
      if (speakerFocusedLayouts == null) {
        break missingId;
      }
      // The second nested section is wrapped the same way, after its view has been checked for
      // null.
      LayoutSpeakerFocusedLayoutsBinding binding_speakerFocusedLayouts = LayoutSpeakerFocusedLayoutsBinding.bind(speakerFocusedLayouts);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // rootView is passed without a cast, so unlike the other bindings no ClassCastException can
      // arise at this step.
      return new LayoutControlsDialogBinding(rootView, dismissBtn, binding_equallyFocusedLayouts,
          layouts, spacer, binding_speakerFocusedLayouts, title);
    }
    // Reached only by a break, with id naming the first missing required child. The optional
    // spacer can never be the one reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
