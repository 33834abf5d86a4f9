/*
 * Binds one guests-in-waiting list item layout to its seven child views: three icons, three text
 * views and a LinearLayout, all under a ConstraintLayout root. inflate builds the row from its
 * layout and passes the root to bind. bind finds each child by id among the root's descendants, in
 * field order from admitIcon to roleLabel, and builds the binding only when every one is present.
 * A missing child stops the search and raises a NullPointerException naming that child's resource
 * id.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class GuestsInWaitingListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView admitIcon;

  @NonNull
  public final TextView dash;

  @NonNull
  public final LinearLayout guestNameField;

  @NonNull
  public final ImageView inWaitingIcon;

  @NonNull
  public final TextView participantName;

  @NonNull
  public final ImageView rejectIcon;

  @NonNull
  public final TextView roleLabel;

  /**
   * Private and reached only from bind, so each stored reference has already passed a null check.
   */
  private GuestsInWaitingListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView admitIcon, @NonNull TextView dash, @NonNull LinearLayout guestNameField,
      @NonNull ImageView inWaitingIcon, @NonNull TextView participantName,
      @NonNull ImageView rejectIcon, @NonNull TextView roleLabel) {
    this.rootView = rootView;
    this.admitIcon = admitIcon;
    this.dash = dash;
    this.guestNameField = guestNameField;
    this.inWaitingIcon = inWaitingIcon;
    this.participantName = participantName;
    this.rejectIcon = rejectIcon;
    this.roleLabel = roleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuestsInWaitingListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, the returned root is unattached but sized with the parent's layout
   * parameters. With true, it is added to parent before binding, so parent must not be null.
   */
  @NonNull
  public static GuestsInWaitingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.guests_in_waiting_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuestsInWaitingListItemBinding bind(@NonNull View rootView) {
    // Each check overwrites id before searching, so the id left after a break is the first one
    // missing. For example, a row without dash breaks on the second check, and getResourceName
    // below reports dash's name.
    int id;
    missingId: {
      id = R.id.admitIcon;
      ImageView admitIcon = ViewBindings.findChildViewById(rootView, id);
      if (admitIcon == null) {
        break missingId;
      }

      id = R.id.dash;
      TextView dash = ViewBindings.findChildViewById(rootView, id);
      if (dash == null) {
        break missingId;
      }

      id = R.id.guestNameField;
      LinearLayout guestNameField = ViewBindings.findChildViewById(rootView, id);
      if (guestNameField == null) {
        break missingId;
      }

      id = R.id.inWaitingIcon;
      ImageView inWaitingIcon = ViewBindings.findChildViewById(rootView, id);
      if (inWaitingIcon == null) {
        break missingId;
      }

      id = R.id.participantName;
      TextView participantName = ViewBindings.findChildViewById(rootView, id);
      if (participantName == null) {
        break missingId;
      }

      id = R.id.rejectIcon;
      ImageView rejectIcon = ViewBindings.findChildViewById(rootView, id);
      if (rejectIcon == null) {
        break missingId;
      }

      id = R.id.roleLabel;
      TextView roleLabel = ViewBindings.findChildViewById(rootView, id);
      if (roleLabel == null) {
        break missingId;
      }

      // Casting rootView requires the layout root to be a ConstraintLayout; the seven children are
      // passed in the constructor's parameter order.
      return new GuestsInWaitingListItemBinding((ConstraintLayout) rootView, admitIcon, dash,
          guestNameField, inWaitingIcon, participantName, rejectIcon, roleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
