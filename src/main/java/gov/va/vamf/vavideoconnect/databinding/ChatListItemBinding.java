/*
 * Binds a chat list row whose ConstraintLayout root holds a name text view, a colon text view, a
 * message text view and a LinearLayout around the name. Callers either use an inflate overload or
 * bind an existing row, and both paths end in bind, which requires all four children. A missing
 * child stops binding with a NullPointerException naming that child's resource ID. The children
 * are checked in the order colon, participantMessage, participantName, participantNameLayout.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ChatListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView colon;

  @NonNull
  public final TextView participantMessage;

  @NonNull
  public final TextView participantName;

  /**
   * Looked up separately from participantName, so both the layout and the text inside it must
   * carry their own IDs.
   */
  @NonNull
  public final LinearLayout participantNameLayout;

  private ChatListItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView colon,
      @NonNull TextView participantMessage, @NonNull TextView participantName,
      @NonNull LinearLayout participantNameLayout) {
    this.rootView = rootView;
    this.colon = colon;
    this.participantMessage = participantMessage;
    this.participantName = participantName;
    this.participantNameLayout = participantNameLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatListItemBinding bind(@NonNull View rootView) {
    // Stays at the last attempted ID when the block is left early, and that ID is what the error
    // message reports.
    int id;
    missingId: {
      id = R.id.colon;
      TextView colon = ViewBindings.findChildViewById(rootView, id);
      if (colon == null) {
        break missingId;
      }

      id = R.id.participantMessage;
      TextView participantMessage = ViewBindings.findChildViewById(rootView, id);
      if (participantMessage == null) {
        break missingId;
      }

      id = R.id.participantName;
      TextView participantName = ViewBindings.findChildViewById(rootView, id);
      if (participantName == null) {
        break missingId;
      }

      id = R.id.participantNameLayout;
      LinearLayout participantNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (participantNameLayout == null) {
        break missingId;
      }

      return new ChatListItemBinding((ConstraintLayout) rootView, colon, participantMessage,
          participantName, participantNameLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
