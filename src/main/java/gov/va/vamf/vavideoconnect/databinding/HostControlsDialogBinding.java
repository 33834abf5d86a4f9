/*
 * Binds the host controls dialog layout to sixteen typed children under a ConstraintLayout root:
 * eleven AppCompatButtons, a FrameLayout, a CircularProgressIndicator, an ExpandableLayout, a
 * LinearLayout and a title TextView. inflate produces the view tree and hands its root to bind,
 * the only path to the private constructor. bind looks the children up one after another in field
 * order and stops at the first one missing. It then throws a NullPointerException carrying that
 * child's resource name, so a returned binding always has all sixteen fields set.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import gov.va.vamf.vavideoconnect.R;
import gov.va.vamf.vavideoconnect.utils.expandablelayout.ExpandableLayout;

public final class HostControlsDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton blurBtn;

  @NonNull
  public final AppCompatButton changeLayoutBtn;

  @NonNull
  public final AppCompatButton disconnectAllBtn;

  /**
   * Its layout id is disconnectAll_in_progress; the field name drops the underscores and
   * camel-cases the rest, so searching for the id will not find this name.
   */
  @NonNull
  public final FrameLayout disconnectAllInProgress;

  /**
   * Layout id disconnectAll_progress_indicator; its type comes from the Material Components
   * library rather than from the framework widgets used elsewhere.
   */
  @NonNull
  public final CircularProgressIndicator disconnectAllProgressIndicator;

  @NonNull
  public final AppCompatButton dismissBtn;

  /**
   * ExpandableLayout comes from the app's own utils package. If the view under this id is of
   * another type, the assignment in bind fails with ClassCastException rather than the
   * missing-view exception.
   */
  @NonNull
  public final ExpandableLayout displayNamesView;

  @NonNull
  public final AppCompatButton e911Btn;

  @NonNull
  public final LinearLayout hostControlDialog;

  @NonNull
  public final AppCompatButton infoBtn;

  @NonNull
  public final AppCompatButton inviteParticipantBtn;

  @NonNull
  public final AppCompatButton lockConferenceBtn;

  @NonNull
  public final AppCompatButton lowerAllHandsBtn;

  @NonNull
  public final AppCompatButton muteAllBtn;

  /**
   * Declared as an AppCompatButton although its name has no Btn suffix; bind looks it up with that
   * type, like the other buttons.
   */
  @NonNull
  public final AppCompatButton silentSignalHostInfo;

  @NonNull
  public final TextView title;

  /**
   * Takes the sixteen children in alphabetical field order after the root. bind passes them by
   * position, so reordering parameters of the same type, such as the eleven buttons, would still
   * compile but silently swap views.
   */
  private HostControlsDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton blurBtn, @NonNull AppCompatButton changeLayoutBtn,
      @NonNull AppCompatButton disconnectAllBtn, @NonNull FrameLayout disconnectAllInProgress,
      @NonNull CircularProgressIndicator disconnectAllProgressIndicator,
      @NonNull AppCompatButton dismissBtn, @NonNull ExpandableLayout displayNamesView,
      @NonNull AppCompatButton e911Btn, @NonNull LinearLayout hostControlDialog,
      @NonNull AppCompatButton infoBtn, @NonNull AppCompatButton inviteParticipantBtn,
      @NonNull AppCompatButton lockConferenceBtn, @NonNull AppCompatButton lowerAllHandsBtn,
      @NonNull AppCompatButton muteAllBtn, @NonNull AppCompatButton silentSignalHostInfo,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.blurBtn = blurBtn;
    this.changeLayoutBtn = changeLayoutBtn;
    this.disconnectAllBtn = disconnectAllBtn;
    this.disconnectAllInProgress = disconnectAllInProgress;
    this.disconnectAllProgressIndicator = disconnectAllProgressIndicator;
    this.dismissBtn = dismissBtn;
    this.displayNamesView = displayNamesView;
    this.e911Btn = e911Btn;
    this.hostControlDialog = hostControlDialog;
    this.infoBtn = infoBtn;
    this.inviteParticipantBtn = inviteParticipantBtn;
    this.lockConferenceBtn = lockConferenceBtn;
    this.lowerAllHandsBtn = lowerAllHandsBtn;
    this.muteAllBtn = muteAllBtn;
    this.silentSignalHostInfo = silentSignalHostInfo;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HostControlsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HostControlsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout parameters only; attaching waits for attachToParent
    // and requires a non-null parent.
    View root = inflater.inflate(R.layout.host_controls_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HostControlsDialogBinding bind(@NonNull View rootView) {
    // A single id variable serves every lookup, so its value after a break identifies the failing
    // child.
    int id;
    missingId: {
      id = R.id.blurBtn;
      AppCompatButton blurBtn = ViewBindings.findChildViewById(rootView, id);
      if (blurBtn == null) {
        break missingId;
      }

      id = R.id.changeLayoutBtn;
      AppCompatButton changeLayoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (changeLayoutBtn == null) {
        break missingId;
      }

      id = R.id.disconnectAllBtn;
      AppCompatButton disconnectAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (disconnectAllBtn == null) {
        break missingId;
      }

      id = R.id.disconnectAll_in_progress;
      FrameLayout disconnectAllInProgress = ViewBindings.findChildViewById(rootView, id);
      if (disconnectAllInProgress == null) {
        break missingId;
      }

      id = R.id.disconnectAll_progress_indicator;
      CircularProgressIndicator disconnectAllProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (disconnectAllProgressIndicator == null) {
        break missingId;
      }

      id = R.id.dismissBtn;
      AppCompatButton dismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dismissBtn == null) {
        break missingId;
      }

      id = R.id.displayNamesView;
      ExpandableLayout displayNamesView = ViewBindings.findChildViewById(rootView, id);
      if (displayNamesView == null) {
        break missingId;
      }

      id = R.id.e911Btn;
      AppCompatButton e911Btn = ViewBindings.findChildViewById(rootView, id);
      if (e911Btn == null) {
        break missingId;
      }

      id = R.id.hostControlDialog;
      LinearLayout hostControlDialog = ViewBindings.findChildViewById(rootView, id);
      if (hostControlDialog == null) {
        break missingId;
      }

      id = R.id.infoBtn;
      AppCompatButton infoBtn = ViewBindings.findChildViewById(rootView, id);
      if (infoBtn == null) {
        break missingId;
      }

      id = R.id.inviteParticipantBtn;
      AppCompatButton inviteParticipantBtn = ViewBindings.findChildViewById(rootView, id);
      if (inviteParticipantBtn == null) {
        break missingId;
      }

      id = R.id.lockConferenceBtn;
      AppCompatButton lockConferenceBtn = ViewBindings.findChildViewById(rootView, id);
      if (lockConferenceBtn == null) {
        break missingId;
      }

      id = R.id.lowerAllHandsBtn;
      AppCompatButton lowerAllHandsBtn = ViewBindings.findChildViewById(rootView, id);
      if (lowerAllHandsBtn == null) {
        break missingId;
      }

      id = R.id.muteAllBtn;
      AppCompatButton muteAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (muteAllBtn == null) {
        break missingId;
      }

      id = R.id.silentSignalHostInfo;
      AppCompatButton silentSignalHostInfo = ViewBindings.findChildViewById(rootView, id);
      if (silentSignalHostInfo == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all sixteen checks pass. The root cast requires a ConstraintLayout root,
      // so a layout with another root type throws ClassCastException here instead of the
      // missing-view NullPointerException.
      return new HostControlsDialogBinding((ConstraintLayout) rootView, blurBtn, changeLayoutBtn,
          disconnectAllBtn, disconnectAllInProgress, disconnectAllProgressIndicator, dismissBtn,
          displayNamesView, e911Btn, hostControlDialog, infoBtn, inviteParticipantBtn,
          lockConferenceBtn, lowerAllHandsBtn, muteAllBtn, silentSignalHostInfo, title);
    }
    // Example: with muteAllBtn absent, the first thirteen lookups succeed and id equals
    // R.id.muteAllBtn at the break, so the message reads Missing required view with ID: followed
    // by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
