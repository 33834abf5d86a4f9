/*
 * Binds a reconnection notification layout and exposes a close button, a header and the
 * notification container. Both inflate overloads pass the new root to bind. Only the button and
 * header are looked up by ID. The container field is simply the root itself, so a returned binding
 * always holds both children and the root.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class SessionReconnNotificationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button closeBtn;

  @NonNull
  public final TextView header;

  /**
   * Refers to the same object as the root returned by getRoot; bind never looks it up separately.
   */
  @NonNull
  public final ConstraintLayout reconnNotification;

  private SessionReconnNotificationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button closeBtn, @NonNull TextView header,
      @NonNull ConstraintLayout reconnNotification) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.header = header;
    this.reconnNotification = reconnNotification;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SessionReconnNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SessionReconnNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters. Attaching is left to the explicit addView
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.session_reconn_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SessionReconnNotificationBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID kept for the error message.
    int id;
    // A missing closeBtn or header breaks out of this block, and the code after it reports the
    // stored ID.
    missingId: {
      id = R.id.closeBtn;
      Button closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // Cast directly from the root instead of searched for, so this step can never break. A root
      // that is not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout reconnNotification = (ConstraintLayout) rootView;

      return new SessionReconnNotificationBinding((ConstraintLayout) rootView, closeBtn, header,
          reconnNotification);
    }
    // Only closeBtn or header can be reported here, because they are the only IDs ever stored in
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
