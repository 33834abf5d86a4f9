/*
 * Binds R.layout.participants_list_item, a LinearLayout row with three TextViews and five
 * ImageViews, to typed fields. inflate, with or without a parent, builds the row and calls bind.
 * bind can also wrap a row that was inflated elsewhere, provided its root is a LinearLayout. All
 * eight children are mandatory: bind checks them in a fixed order and throws for the first one
 * absent, so an instance always has every field set.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ParticipantsListItemBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout, the class the cast in bind requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dash;

  @NonNull
  public final ImageView directChatBubble;

  @NonNull
  public final TextView participantName;

  @NonNull
  public final ImageView raisedHandIcon;

  @NonNull
  public final TextView roleLabel;

  @NonNull
  public final ImageView silentSignalIcon;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final ImageView versionAwarenessIcon;

  private ParticipantsListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView dash,
      @NonNull ImageView directChatBubble, @NonNull TextView participantName,
      @NonNull ImageView raisedHandIcon, @NonNull TextView roleLabel,
      @NonNull ImageView silentSignalIcon, @NonNull ImageView statusIcon,
      @NonNull ImageView versionAwarenessIcon) {
    this.rootView = rootView;
    this.dash = dash;
    this.directChatBubble = directChatBubble;
    this.participantName = participantName;
    this.raisedHandIcon = raisedHandIcon;
    this.roleLabel = roleLabel;
    this.silentSignalIcon = silentSignalIcon;
    this.statusIcon = statusIcon;
    this.versionAwarenessIcon = versionAwarenessIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the row's layout params from XML are not applied, so this overload suits
   * callers that add the row with their own params.
   */
  @NonNull
  public static ParticipantsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent for layout params only; returning the row itself needs attach=false
    // here, and the later addView does the attaching. Passing true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.participants_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantsListItemBinding bind(@NonNull View rootView) {
    int id;
    // id is updated ahead of each lookup, so on any break it identifies the child that was
    // missing.
    missingId: {
      id = R.id.dash;
      TextView dash = ViewBindings.findChildViewById(rootView, id);
      if (dash == null) {
        break missingId;
      }

      id = R.id.directChatBubble;
      ImageView directChatBubble = ViewBindings.findChildViewById(rootView, id);
      if (directChatBubble == null) {
        break missingId;
      }

      id = R.id.participantName;
      TextView participantName = ViewBindings.findChildViewById(rootView, id);
      if (participantName == null) {
        break missingId;
      }

      id = R.id.raisedHandIcon;
      ImageView raisedHandIcon = ViewBindings.findChildViewById(rootView, id);
      if (raisedHandIcon == null) {
        break missingId;
      }

      id = R.id.roleLabel;
      TextView roleLabel = ViewBindings.findChildViewById(rootView, id);
      if (roleLabel == null) {
        break missingId;
      }

      id = R.id.silentSignalIcon;
      ImageView silentSignalIcon = ViewBindings.findChildViewById(rootView, id);
      if (silentSignalIcon == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      // versionAwarenessIcon is the last check, so when it and an earlier child are both missing,
      // the earlier one is the one reported.
      id = R.id.versionAwarenessIcon;
      ImageView versionAwarenessIcon = ViewBindings.findChildViewById(rootView, id);
      if (versionAwarenessIcon == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the row's root is not a LinearLayout.
      return new ParticipantsListItemBinding((LinearLayout) rootView, dash, directChatBubble,
          participantName, raisedHandIcon, roleLabel, silentSignalIcon, statusIcon,
          versionAwarenessIcon);
    }
    // For example, if raisedHandIcon is absent, the dash, directChatBubble and participantName
    // lookups succeed and the message ends in id/raisedHandIcon; later children are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
