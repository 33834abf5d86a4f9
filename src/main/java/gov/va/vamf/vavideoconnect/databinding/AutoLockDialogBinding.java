/*
 * Binds the auto_lock_dialog layout to typed fields: the root itself, an inner content container,
 * three buttons and a title. bind takes the root by cast, then looks up five children in order,
 * throwing on the first one absent. Because autoLockDialog and rootView come from the same view,
 * both fields refer to one object.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class AutoLockDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Set from the root view in bind, so it is the same object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout autoLockDialog;

  @NonNull
  public final ConstraintLayout autoLockDialogContent;

  @NonNull
  public final AppCompatButton dismissBtn;

  @NonNull
  public final AppCompatButton nowBtn;

  /**
   * All three buttons are required; a layout lacking any of them cannot be bound.
   */
  @NonNull
  public final AppCompatButton tenMinBtn;

  @NonNull
  public final TextView title;

  private AutoLockDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout autoLockDialog,
      @NonNull ConstraintLayout autoLockDialogContent, @NonNull AppCompatButton dismissBtn,
      @NonNull AppCompatButton nowBtn, @NonNull AppCompatButton tenMinBtn,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.autoLockDialog = autoLockDialog;
    this.autoLockDialogContent = autoLockDialogContent;
    this.dismissBtn = dismissBtn;
    this.nowBtn = nowBtn;
    this.tenMinBtn = tenMinBtn;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoLockDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutoLockDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches with addView afterwards; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.auto_lock_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes the root by cast rather than by lookup because findChildViewById searches only beneath
   * rootView; a root that is not a ConstraintLayout throws ClassCastException before any child is
   * checked.
   */
  @NonNull
  public static AutoLockDialogBinding bind(@NonNull View rootView) {
    // Breaks out to report the first missing view id.
    ConstraintLayout autoLockDialog = (ConstraintLayout) rootView;

    int id;
    missingId: {
      // The content container must be a descendant of the root, since the lookup never matches the
      // root itself.
      id = R.id.auto_lock_dialog_content;
      ConstraintLayout autoLockDialogContent = ViewBindings.findChildViewById(rootView, id);
      if (autoLockDialogContent == null) {
        break missingId;
      }

      id = R.id.dismissBtn;
      AppCompatButton dismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dismissBtn == null) {
        break missingId;
      }

      id = R.id.nowBtn;
      AppCompatButton nowBtn = ViewBindings.findChildViewById(rootView, id);
      if (nowBtn == null) {
        break missingId;
      }

      id = R.id.tenMinBtn;
      AppCompatButton tenMinBtn = ViewBindings.findChildViewById(rootView, id);
      if (tenMinBtn == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root view is passed twice, as rootView and as autoLockDialog.
      return new AutoLockDialogBinding((ConstraintLayout) rootView, autoLockDialog,
          autoLockDialogContent, dismissBtn, nowBtn, tenMinBtn, title);
    }
    // For example, if only tenMinBtn is missing, the dismissBtn and nowBtn checks pass, id is left
    // at R.id.tenMinBtn, and the message names tenMinBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
