/*
 * Binds the guest actions dialog layout to three buttons, a LinearLayout and a title, all under a
 * ConstraintLayout root. An instance is created either through inflate, which inflates the layout
 * and forwards the root to bind, or directly through bind for a view that already exists. bind
 * searches the root's descendants for blurBtn, dismissBtn, guestActionDialog, infoBtn and title in
 * that order. The first one not found ends the search and is named in the thrown exception.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class GuestActionsDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton blurBtn;

  @NonNull
  public final AppCompatButton dismissBtn;

  /**
   * Looked up by id among the root's descendants, so it is a different view from rootView.
   */
  @NonNull
  public final LinearLayout guestActionDialog;

  @NonNull
  public final AppCompatButton infoBtn;

  @NonNull
  public final TextView title;

  private GuestActionsDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton blurBtn, @NonNull AppCompatButton dismissBtn,
      @NonNull LinearLayout guestActionDialog, @NonNull AppCompatButton infoBtn,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.blurBtn = blurBtn;
    this.dismissBtn = dismissBtn;
    this.guestActionDialog = guestActionDialog;
    this.infoBtn = infoBtn;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuestActionsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuestActionsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.guest_actions_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuestActionsDialogBinding bind(@NonNull View rootView) {
    // Holds the id of the view currently being searched, so when a lookup returns null the error
    // path below knows which one failed. For example, a layout lacking infoBtn passes the checks
    // for blurBtn, dismissBtn and guestActionDialog and then throws for infoBtn.
    int id;
    missingId: {
      id = R.id.blurBtn;
      AppCompatButton blurBtn = ViewBindings.findChildViewById(rootView, id);
      if (blurBtn == null) {
        break missingId;
      }

      id = R.id.dismissBtn;
      AppCompatButton dismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dismissBtn == null) {
        break missingId;
      }

      id = R.id.guestActionDialog;
      LinearLayout guestActionDialog = ViewBindings.findChildViewById(rootView, id);
      if (guestActionDialog == null) {
        break missingId;
      }

      id = R.id.infoBtn;
      AppCompatButton infoBtn = ViewBindings.findChildViewById(rootView, id);
      if (infoBtn == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new GuestActionsDialogBinding((ConstraintLayout) rootView, blurBtn, dismissBtn,
          guestActionDialog, infoBtn, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
