/*
 * Declares the data-binding class for the activity_conference layout: one final field per view
 * with an id, nested bindings for included layouts, and a bindable ConferenceActivityViewModel.
 * The class is abstract. The inflate and bind methods delegate to ViewDataBinding, which supplies
 * the concrete subclass for this layout id and fills the fields through the protected constructor.
 * Callers attach a model with setViewModel after inflating, and getViewModel returns whatever
 * mViewModel holds, which is null before any model is set.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import gov.va.vamf.vavideoconnect.R;
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel;
import gov.va.vamf.vavideoconnect.utils.DraggableButton;

public abstract class ActivityConferenceBinding extends ViewDataBinding {
  /**
   * A ConstraintLayout helper that positions itself against the views it references. It draws
   * nothing and only shapes where constrained views go.
   */
  @NonNull
  public final Barrier barrier;

  /**
   * A binding of an included layout, not a view. Its own fields reach the toolbar's children, and
   * its getRoot reaches the included root.
   */
  @NonNull
  public final CallToolbarBinding callToolbar;

  @NonNull
  public final CcHistoryBinding ccHistoryView;

  /**
   * Plain View with no widget behavior. Its effect comes from how the layout constrains other
   * views to it.
   */
  @NonNull
  public final View ccHistoryViewGuide;

  @NonNull
  public final Button changeLayoutBtn;

  @NonNull
  public final RecyclerView chat;

  @NonNull
  public final View chatDivider;

  @NonNull
  public final EditText chatEditText;

  @NonNull
  public final ConstraintLayout chatEntryLayout;

  @NonNull
  public final TextView chatHeader;

  @NonNull
  public final LinearLayout chatLayout;

  @NonNull
  public final ConstraintLayout chatView;

  @NonNull
  public final ConferenceHeadingBinding conferenceHeading;

  @NonNull
  public final ImageView conferenceLockedIcon;

  @NonNull
  public final FrameLayout disconnectBg;

  @NonNull
  public final FrameLayout disconnectInProgress;

  @NonNull
  public final CircularProgressIndicator disconnectProgressIndicator;

  @NonNull
  public final LinearLayout draggableSeparator;

  @NonNull
  public final DraggableButton flashlightBtn;

  /**
   * Invisible ConstraintLayout anchor. Moving it in code moves every view constrained to it.
   */
  @NonNull
  public final Guideline guideline50pct;

  /**
   * Independent of barrier above; each barrier tracks its own set of referenced views.
   */
  @NonNull
  public final Barrier hdBarrier;

  @NonNull
  public final ImageView hideShowPeripheralStack;

  @NonNull
  public final ImageView hideShowSelfView;

  @NonNull
  public final ImageView hideShowSidePanelBtn;

  @NonNull
  public final TextView liveCaptions;

  @NonNull
  public final LinearLayout liveCaptionsLayout;

  @NonNull
  public final LinearLayout localViewLayout;

  @NonNull
  public final ImageView mainRaisedHandIcon;

  @NonNull
  public final ImageView mainRaisedHandOnlyIcon;

  @NonNull
  public final ConstraintLayout mainViewLayout;

  @NonNull
  public final View midDivider;

  @NonNull
  public final ImageView missedChatsIcon;

  @NonNull
  public final RelativeLayout networkConnectionAlert;

  @NonNull
  public final View participantDivider;

  @NonNull
  public final TextView participantsHeader;

  @NonNull
  public final RecyclerView participantsList;

  @NonNull
  public final PeripheralStackBinding peripheralStackInclude;

  @NonNull
  public final LinearLayout presentationViewLayout;

  @NonNull
  public final SessionReconnNotificationBinding reconnNotificationLayout;

  @NonNull
  public final LinearLayout remoteViewLayout;

  @NonNull
  public final Button sendChatBtn;

  @NonNull
  public final RelativeLayout sidePanel;

  @NonNull
  public final ConstraintLayout signalButtonLayout;

  /**
   * Docked and undocked containers exist side by side, each with its own signal-button binding
   * below. Nothing here keeps the pairs in sync, so an update to one may need repeating on the
   * other.
   */
  @NonNull
  public final ConstraintLayout signalButtonLayoutUndocked;

  @NonNull
  public final SilentSignalGuestButtonBinding silentSignalGuest;

  @NonNull
  public final SilentSignalGuestButtonBinding silentSignalGuestUndocked;

  @NonNull
  public final ImageView stethoscopeView;

  @NonNull
  public final Button stopShareBtn;

  @NonNull
  public final ConstraintLayout subHeader;

  @NonNull
  public final View topDivider;

  @NonNull
  public final ImageView vaCaresHostAlert;

  /**
   * Fragment host. Its fragment is attached through a fragment manager, not through this binding.
   */
  @NonNull
  public final FragmentContainerView versionAwarenessFragment;

  @Bindable
  protected ConferenceActivityViewModel mViewModel;

  /**
   * _localFieldCount sizes the base class's table of fields observed by layout expressions. Each
   * argument is stored unchanged in the final field of the same name, and the include arguments
   * arrive already bound.
   */
  protected ActivityConferenceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Barrier barrier, CallToolbarBinding callToolbar, CcHistoryBinding ccHistoryView,
      View ccHistoryViewGuide, Button changeLayoutBtn, RecyclerView chat, View chatDivider,
      EditText chatEditText, ConstraintLayout chatEntryLayout, TextView chatHeader,
      LinearLayout chatLayout, ConstraintLayout chatView, ConferenceHeadingBinding conferenceHeading,
      ImageView conferenceLockedIcon, FrameLayout disconnectBg, FrameLayout disconnectInProgress,
      CircularProgressIndicator disconnectProgressIndicator, LinearLayout draggableSeparator,
      DraggableButton flashlightBtn, Guideline guideline50pct, Barrier hdBarrier,
      ImageView hideShowPeripheralStack, ImageView hideShowSelfView, ImageView hideShowSidePanelBtn,
      TextView liveCaptions, LinearLayout liveCaptionsLayout, LinearLayout localViewLayout,
      ImageView mainRaisedHandIcon, ImageView mainRaisedHandOnlyIcon,
      ConstraintLayout mainViewLayout, View midDivider, ImageView missedChatsIcon,
      RelativeLayout networkConnectionAlert, View participantDivider, TextView participantsHeader,
      RecyclerView participantsList, PeripheralStackBinding peripheralStackInclude,
      LinearLayout presentationViewLayout, SessionReconnNotificationBinding reconnNotificationLayout,
      LinearLayout remoteViewLayout, Button sendChatBtn, RelativeLayout sidePanel,
      ConstraintLayout signalButtonLayout, ConstraintLayout signalButtonLayoutUndocked,
      SilentSignalGuestButtonBinding silentSignalGuest,
      SilentSignalGuestButtonBinding silentSignalGuestUndocked, ImageView stethoscopeView,
      Button stopShareBtn, ConstraintLayout subHeader, View topDivider, ImageView vaCaresHostAlert,
      FragmentContainerView versionAwarenessFragment) {
    super(_bindingComponent, _root, _localFieldCount);
    this.barrier = barrier;
    this.callToolbar = callToolbar;
    this.ccHistoryView = ccHistoryView;
    this.ccHistoryViewGuide = ccHistoryViewGuide;
    this.changeLayoutBtn = changeLayoutBtn;
    this.chat = chat;
    this.chatDivider = chatDivider;
    this.chatEditText = chatEditText;
    this.chatEntryLayout = chatEntryLayout;
    this.chatHeader = chatHeader;
    this.chatLayout = chatLayout;
    this.chatView = chatView;
    this.conferenceHeading = conferenceHeading;
    this.conferenceLockedIcon = conferenceLockedIcon;
    this.disconnectBg = disconnectBg;
    this.disconnectInProgress = disconnectInProgress;
    this.disconnectProgressIndicator = disconnectProgressIndicator;
    this.draggableSeparator = draggableSeparator;
    this.flashlightBtn = flashlightBtn;
    this.guideline50pct = guideline50pct;
    this.hdBarrier = hdBarrier;
    this.hideShowPeripheralStack = hideShowPeripheralStack;
    this.hideShowSelfView = hideShowSelfView;
    this.hideShowSidePanelBtn = hideShowSidePanelBtn;
    this.liveCaptions = liveCaptions;
    this.liveCaptionsLayout = liveCaptionsLayout;
    this.localViewLayout = localViewLayout;
    this.mainRaisedHandIcon = mainRaisedHandIcon;
    this.mainRaisedHandOnlyIcon = mainRaisedHandOnlyIcon;
    this.mainViewLayout = mainViewLayout;
    this.midDivider = midDivider;
    this.missedChatsIcon = missedChatsIcon;
    this.networkConnectionAlert = networkConnectionAlert;
    this.participantDivider = participantDivider;
    this.participantsHeader = participantsHeader;
    this.participantsList = participantsList;
    this.peripheralStackInclude = peripheralStackInclude;
    this.presentationViewLayout = presentationViewLayout;
    this.reconnNotificationLayout = reconnNotificationLayout;
    this.remoteViewLayout = remoteViewLayout;
    this.sendChatBtn = sendChatBtn;
    this.sidePanel = sidePanel;
    this.signalButtonLayout = signalButtonLayout;
    this.signalButtonLayoutUndocked = signalButtonLayoutUndocked;
    this.silentSignalGuest = silentSignalGuest;
    this.silentSignalGuestUndocked = silentSignalGuestUndocked;
    this.stethoscopeView = stethoscopeView;
    this.stopShareBtn = stopShareBtn;
    this.subHeader = subHeader;
    this.topDivider = topDivider;
    this.vaCaresHostAlert = vaCaresHostAlert;
    this.versionAwarenessFragment = versionAwarenessFragment;
  }

  /**
   * Implemented by the concrete subclass. The parameter is nullable, so null may be passed to
   * clear the model.
   */
  public abstract void setViewModel(@Nullable ConferenceActivityViewModel viewModel);

  @Nullable
  public ConferenceActivityViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityConferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's global default component, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_conference, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActivityConferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Unlike ActivityBluetoothBinding.inflate, this passes attachToRoot straight through.
    // ViewDataBinding inflates activity_conference and builds the binding for the resulting root.
    return ViewDataBinding.<ActivityConferenceBinding>inflateInternal(inflater, R.layout.activity_conference, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityConferenceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and unattached, so the caller must add the root to a container
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_conference, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActivityConferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityConferenceBinding>inflateInternal(inflater, R.layout.activity_conference, null, false, component);
  }

  public static ActivityConferenceBinding bind(@NonNull View view) {
    // For a tree that is already inflated. The view must be the root of an activity_conference
    // layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityConferenceBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind resolves the binding from this layout id and view. The cast relies on that id
    // mapping to this class.
    return (ActivityConferenceBinding)bind(component, view, R.layout.activity_conference);
  }
}
