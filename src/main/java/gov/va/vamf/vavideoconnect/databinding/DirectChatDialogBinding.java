/*
 * Gives typed access to the views of the direct_chat_dialog layout, so callers read fields instead
 * of looking up each child by id. The inflate overloads build the view tree from that layout,
 * attach it to a parent if asked, and pass the root to bind. bind looks up sixteen child views by
 * id and builds the binding only if every one is found; otherwise it throws. The root must be a
 * ConstraintLayout because bind casts it. All fields are final, so a binding keeps the same view
 * instances for its whole life.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class DirectChatDialogBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so callers cannot reach the root except through the
   * ViewBinding contract.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline chatBoxGuild;

  @NonNull
  public final EditText chatEditText;

  @NonNull
  public final ConstraintLayout chatEntryLayout;

  @NonNull
  public final ConstraintLayout directChatBoxLayout;

  @NonNull
  public final ImageView directChatCloseButton;

  @NonNull
  public final TextView directChatDisconnectText;

  @NonNull
  public final TextView directChatHeading;

  @NonNull
  public final RecyclerView directChatRecyclerView;

  @NonNull
  public final LinearLayout headingLinearLayout;

  @NonNull
  public final TextView messageNotification;

  @NonNull
  public final ImageView newMessageCloseButton;

  @NonNull
  public final Guideline newMessageGuild;

  @NonNull
  public final LinearLayout newMessageHeadLayout;

  @NonNull
  public final TextView newMessageHeading;

  @NonNull
  public final ConstraintLayout newMessageNotificationModal;

  @NonNull
  public final Button sendChatBtn;

  /**
   * Private, so bind is the only way to build an instance; by then each lookup has already been
   * checked for null, which is what the NonNull annotations rely on.
   */
  private DirectChatDialogBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline chatBoxGuild,
      @NonNull EditText chatEditText, @NonNull ConstraintLayout chatEntryLayout,
      @NonNull ConstraintLayout directChatBoxLayout, @NonNull ImageView directChatCloseButton,
      @NonNull TextView directChatDisconnectText, @NonNull TextView directChatHeading,
      @NonNull RecyclerView directChatRecyclerView, @NonNull LinearLayout headingLinearLayout,
      @NonNull TextView messageNotification, @NonNull ImageView newMessageCloseButton,
      @NonNull Guideline newMessageGuild, @NonNull LinearLayout newMessageHeadLayout,
      @NonNull TextView newMessageHeading, @NonNull ConstraintLayout newMessageNotificationModal,
      @NonNull Button sendChatBtn) {
    this.rootView = rootView;
    this.chatBoxGuild = chatBoxGuild;
    this.chatEditText = chatEditText;
    this.chatEntryLayout = chatEntryLayout;
    this.directChatBoxLayout = directChatBoxLayout;
    this.directChatCloseButton = directChatCloseButton;
    this.directChatDisconnectText = directChatDisconnectText;
    this.directChatHeading = directChatHeading;
    this.directChatRecyclerView = directChatRecyclerView;
    this.headingLinearLayout = headingLinearLayout;
    this.messageNotification = messageNotification;
    this.newMessageCloseButton = newMessageCloseButton;
    this.newMessageGuild = newMessageGuild;
    this.newMessageHeadLayout = newMessageHeadLayout;
    this.newMessageHeading = newMessageHeading;
    this.newMessageNotificationModal = newMessageNotificationModal;
    this.sendChatBtn = sendChatBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout type rather than plain View, so callers can use layout-specific
    // methods without a cast.
    return rootView;
  }

  @NonNull
  public static DirectChatDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no layout params from a parent and is left
    // unattached; the caller adds it to a container later, if at all.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DirectChatDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching. The parent is still used to build the root's layout
    // params, but LayoutInflater with attach set to true would return the parent instead of the
    // inflated root, and bind needs the root.
    View root = inflater.inflate(R.layout.direct_chat_dialog, parent, false);
    // If attachToParent is true and parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DirectChatDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching, so a break leaves id naming the first view
    // that was not found. For example, if chatEditText is absent, id holds R.id.chatEditText and
    // the lookups after it are skipped. findChildViewById searches the children of rootView, not
    // rootView itself.
    missingId: {
      // The order of lookups only decides which id is reported when several views are missing.
      id = R.id.chatBoxGuild;
      Guideline chatBoxGuild = ViewBindings.findChildViewById(rootView, id);
      if (chatBoxGuild == null) {
        break missingId;
      }

      id = R.id.chatEditText;
      EditText chatEditText = ViewBindings.findChildViewById(rootView, id);
      if (chatEditText == null) {
        break missingId;
      }

      id = R.id.chatEntryLayout;
      ConstraintLayout chatEntryLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatEntryLayout == null) {
        break missingId;
      }

      id = R.id.directChatBoxLayout;
      ConstraintLayout directChatBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (directChatBoxLayout == null) {
        break missingId;
      }

      id = R.id.directChatCloseButton;
      ImageView directChatCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (directChatCloseButton == null) {
        break missingId;
      }

      id = R.id.directChatDisconnectText;
      TextView directChatDisconnectText = ViewBindings.findChildViewById(rootView, id);
      if (directChatDisconnectText == null) {
        break missingId;
      }

      id = R.id.directChatHeading;
      TextView directChatHeading = ViewBindings.findChildViewById(rootView, id);
      if (directChatHeading == null) {
        break missingId;
      }

      id = R.id.directChatRecyclerView;
      RecyclerView directChatRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (directChatRecyclerView == null) {
        break missingId;
      }

      id = R.id.headingLinearLayout;
      LinearLayout headingLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (headingLinearLayout == null) {
        break missingId;
      }

      id = R.id.messageNotification;
      TextView messageNotification = ViewBindings.findChildViewById(rootView, id);
      if (messageNotification == null) {
        break missingId;
      }

      id = R.id.newMessageCloseButton;
      ImageView newMessageCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (newMessageCloseButton == null) {
        break missingId;
      }

      id = R.id.newMessageGuild;
      Guideline newMessageGuild = ViewBindings.findChildViewById(rootView, id);
      if (newMessageGuild == null) {
        break missingId;
      }

      id = R.id.newMessageHeadLayout;
      LinearLayout newMessageHeadLayout = ViewBindings.findChildViewById(rootView, id);
      if (newMessageHeadLayout == null) {
        break missingId;
      }

      id = R.id.newMessageHeading;
      TextView newMessageHeading = ViewBindings.findChildViewById(rootView, id);
      if (newMessageHeading == null) {
        break missingId;
      }

      id = R.id.newMessageNotificationModal;
      ConstraintLayout newMessageNotificationModal = ViewBindings.findChildViewById(rootView, id);
      if (newMessageNotificationModal == null) {
        break missingId;
      }

      id = R.id.sendChatBtn;
      Button sendChatBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendChatBtn == null) {
        break missingId;
      }

      // This cast runs only after all sixteen lookups succeed. A root that is not a
      // ConstraintLayout throws ClassCastException here rather than the missing-view error.
      return new DirectChatDialogBinding((ConstraintLayout) rootView, chatBoxGuild, chatEditText,
          chatEntryLayout, directChatBoxLayout, directChatCloseButton, directChatDisconnectText,
          directChatHeading, directChatRecyclerView, headingLinearLayout, messageNotification,
          newMessageCloseButton, newMessageGuild, newMessageHeadLayout, newMessageHeading,
          newMessageNotificationModal, sendChatBtn);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view instead of showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so a caller never receives a binding with some views
    // unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
