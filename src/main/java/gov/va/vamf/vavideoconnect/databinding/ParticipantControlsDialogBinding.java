/*
 * Gives typed access to the views of R.layout.participant_controls_dialog: a LinearLayout root
 * with a title TextView and ten AppCompatButtons. inflate builds the tree and passes its root to
 * bind. bind resolves the eleven children one at a time and stops at the first one not found,
 * reporting that id. The constructor runs only after every lookup has succeeded, so callers never
 * see a null field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ParticipantControlsDialogBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, so bind only accepts a root of that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton allowParticipantBtn;

  @NonNull
  public final AppCompatButton directChat;

  @NonNull
  public final AppCompatButton disconnectBtn;

  @NonNull
  public final AppCompatButton dismissBtn;

  @NonNull
  public final AppCompatButton lowerHandBtn;

  @NonNull
  public final AppCompatButton muteBtn;

  @NonNull
  public final AppCompatButton renameBtn;

  @NonNull
  public final AppCompatButton silentSignalActiveBtn;

  @NonNull
  public final AppCompatButton spotlightBtn;

  /**
   * title sits between the buttons in lookup order, so a missing title is reported ahead of a
   * missing transferBtn.
   */
  @NonNull
  public final TextView title;

  @NonNull
  public final AppCompatButton transferBtn;

  private ParticipantControlsDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton allowParticipantBtn, @NonNull AppCompatButton directChat,
      @NonNull AppCompatButton disconnectBtn, @NonNull AppCompatButton dismissBtn,
      @NonNull AppCompatButton lowerHandBtn, @NonNull AppCompatButton muteBtn,
      @NonNull AppCompatButton renameBtn, @NonNull AppCompatButton silentSignalActiveBtn,
      @NonNull AppCompatButton spotlightBtn, @NonNull TextView title,
      @NonNull AppCompatButton transferBtn) {
    this.rootView = rootView;
    this.allowParticipantBtn = allowParticipantBtn;
    this.directChat = directChat;
    this.disconnectBtn = disconnectBtn;
    this.dismissBtn = dismissBtn;
    this.lowerHandBtn = lowerHandBtn;
    this.muteBtn = muteBtn;
    this.renameBtn = renameBtn;
    this.silentSignalActiveBtn = silentSignalActiveBtn;
    this.spotlightBtn = spotlightBtn;
    this.title = title;
    this.transferBtn = transferBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantControlsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent leaves the root's XML layout params unresolved; callers that attach
    // the view elsewhere must give it params themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantControlsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so layout params resolve, but the inflater never attaches; addView does
    // that when asked, keeping the return value the new root rather than parent. If attachToParent
    // is true and parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.participant_controls_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantControlsDialogBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id, then breaks out on null; the statement after the block
    // then turns id back into a resource name for the error.
    missingId: {
      id = R.id.allowParticipantBtn;
      AppCompatButton allowParticipantBtn = ViewBindings.findChildViewById(rootView, id);
      if (allowParticipantBtn == null) {
        break missingId;
      }

      id = R.id.directChat;
      AppCompatButton directChat = ViewBindings.findChildViewById(rootView, id);
      if (directChat == null) {
        break missingId;
      }

      id = R.id.disconnectBtn;
      AppCompatButton disconnectBtn = ViewBindings.findChildViewById(rootView, id);
      if (disconnectBtn == null) {
        break missingId;
      }

      id = R.id.dismissBtn;
      AppCompatButton dismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dismissBtn == null) {
        break missingId;
      }

      id = R.id.lowerHandBtn;
      AppCompatButton lowerHandBtn = ViewBindings.findChildViewById(rootView, id);
      if (lowerHandBtn == null) {
        break missingId;
      }

      id = R.id.muteBtn;
      AppCompatButton muteBtn = ViewBindings.findChildViewById(rootView, id);
      if (muteBtn == null) {
        break missingId;
      }

      id = R.id.renameBtn;
      AppCompatButton renameBtn = ViewBindings.findChildViewById(rootView, id);
      if (renameBtn == null) {
        break missingId;
      }

      id = R.id.silentSignalActiveBtn;
      AppCompatButton silentSignalActiveBtn = ViewBindings.findChildViewById(rootView, id);
      if (silentSignalActiveBtn == null) {
        break missingId;
      }

      id = R.id.spotlightBtn;
      AppCompatButton spotlightBtn = ViewBindings.findChildViewById(rootView, id);
      if (spotlightBtn == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // transferBtn is the last check, so its absence is reported only when all ten earlier
      // children are present.
      id = R.id.transferBtn;
      AppCompatButton transferBtn = ViewBindings.findChildViewById(rootView, id);
      if (transferBtn == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind receives a root that is not a LinearLayout.
      return new ParticipantControlsDialogBinding((LinearLayout) rootView, allowParticipantBtn,
          directChat, disconnectBtn, dismissBtn, lowerHandBtn, muteBtn, renameBtn,
          silentSignalActiveBtn, spotlightBtn, title, transferBtn);
    }
    // For example, if muteBtn is missing, the five lookups before it succeed, id stays
    // R.id.muteBtn, and the NullPointerException message ends in id/muteBtn; buttons after it are
    // not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
