/*
 * Binds the landscape conference screen's views to a ConferenceActivityViewModel. It fills the
 * side panel, the barrier, the chat layout, the divider, the raised-hand and missed-chat icons and
 * a second, undocked signal-guest button, which the portrait binding passes as null. In turn it
 * passes null for the portrait-only guideline and dividers. mapBindings fills a 47-slot array that
 * the private constructor hands to the superclass in a fixed order. The observation path is the
 * same as in portrait: setViewModel or a viewScale LiveData change sets bits in mDirtyFlags and
 * requests a rebind. executeBindings then clears the bits and applies the scale to
 * localViewLayout.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gov.va.vamf.vavideoconnect.R;

@SuppressWarnings("unchecked")
public class ActivityConferenceBindingLandImpl extends ActivityConferenceBinding  {

    /**
     * Null, so no include is tracked here. Each included layout is bound by hand in the
     * constructor from its root view, and only when that slot was found.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Holds view id to slot index. Slots 0 to 5 are absent because they hold the root and the
     * tagged views, among them sidePanel and the undocked signal button layout.
     */
    @Nullable private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.peripheral_stack_include, 6);
        sViewsWithIds.put(R.id.conference_heading, 7);
        sViewsWithIds.put(R.id.reconnNotificationLayout, 8);
        // The undocked signal-guest button gets its own slot, 9, apart from the docked one at 12.
        // Each slot is bound to a separate SilentSignalGuestButtonBinding.
        sViewsWithIds.put(R.id.silentSignalGuestUndocked, 9);
        sViewsWithIds.put(R.id.callToolbar, 10);
        sViewsWithIds.put(R.id.ccHistoryView, 11);
        sViewsWithIds.put(R.id.silentSignalGuest, 12);
        sViewsWithIds.put(R.id.remoteViewLayout, 13);
        sViewsWithIds.put(R.id.stethoscope_view, 14);
        sViewsWithIds.put(R.id.flashlight_btn, 15);
        sViewsWithIds.put(R.id.hideShowPeripheralStack, 16);
        sViewsWithIds.put(R.id.presentationViewLayout, 17);
        sViewsWithIds.put(R.id.stopShareBtn, 18);
        sViewsWithIds.put(R.id.hideShowSelfView, 19);
        sViewsWithIds.put(R.id.versionAwarenessFragment, 20);
        sViewsWithIds.put(R.id.vaCaresHostAlert, 21);
        sViewsWithIds.put(R.id.barrier, 22);
        sViewsWithIds.put(R.id.liveCaptionsLayout, 23);
        sViewsWithIds.put(R.id.liveCaptions, 24);
        sViewsWithIds.put(R.id.ccHistoryViewGuide, 25);
        sViewsWithIds.put(R.id.subHeader, 26);
        sViewsWithIds.put(R.id.participantsHeader, 27);
        sViewsWithIds.put(R.id.conferenceLockedIcon, 28);
        sViewsWithIds.put(R.id.participantDivider, 29);
        sViewsWithIds.put(R.id.participantsList, 30);
        sViewsWithIds.put(R.id.chatEntryLayout, 31);
        sViewsWithIds.put(R.id.chatEditText, 32);
        sViewsWithIds.put(R.id.sendChatBtn, 33);
        sViewsWithIds.put(R.id.chatLayout, 34);
        sViewsWithIds.put(R.id.chatHeader, 35);
        sViewsWithIds.put(R.id.chatDivider, 36);
        sViewsWithIds.put(R.id.chat, 37);
        sViewsWithIds.put(R.id.draggableSeparator, 38);
        sViewsWithIds.put(R.id.hideShowSidePanelBtn, 39);
        sViewsWithIds.put(R.id.mainRaisedHandIcon, 40);
        sViewsWithIds.put(R.id.mainRaisedHandOnlyIcon, 41);
        sViewsWithIds.put(R.id.missedChatsIcon, 42);
        sViewsWithIds.put(R.id.disconnect_bg, 43);
        sViewsWithIds.put(R.id.disconnect_in_progress, 44);
        sViewsWithIds.put(R.id.disconnect_progress_indicator, 45);
        // Slot 46 is the largest, so the array size below is 46 + 1 = 47.
        sViewsWithIds.put(R.id.networkConnectionAlert, 46);
    }
    /**
     * Root RelativeLayout from slot 0, kept so its tag can be cleared.
     */
    @NonNull private final android.widget.RelativeLayout mboundView0;

    public ActivityConferenceBindingLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 47 must stay one above the highest slot in sViewsWithIds, or mapBindings would have no
        // room for it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 47, sIncludes, sViewsWithIds));
    }
    /**
     * Each bindings entry is cast to the type of the superclass field in that position, and the
     * order must match the superclass parameters. 1 is the count of observed local fields.
     */
    private ActivityConferenceBindingLandImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // included layouts are bound from their root views; views missing from this layout are passed as null
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.Barrier) bindings[22]
            , bindings[10] != null ? gov.va.vamf.vavideoconnect.databinding.CallToolbarBinding.bind((android.view.View) bindings[10]) : null
            , bindings[11] != null ? gov.va.vamf.vavideoconnect.databinding.CcHistoryBinding.bind((android.view.View) bindings[11]) : null
            , (android.view.View) bindings[25]
            , null
            , (androidx.recyclerview.widget.RecyclerView) bindings[37]
            , (android.view.View) bindings[36] // chatDivider
            , (android.widget.EditText) bindings[32]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[31]
            , (android.widget.TextView) bindings[35]
            , (android.widget.LinearLayout) bindings[34]
            , null
            , bindings[7] != null ? gov.va.vamf.vavideoconnect.databinding.ConferenceHeadingBinding.bind((android.view.View) bindings[7]) : null
            , (android.widget.ImageView) bindings[28]
            , (android.widget.FrameLayout) bindings[43]
            , (android.widget.FrameLayout) bindings[44]
            , (com.google.android.material.progressindicator.CircularProgressIndicator) bindings[45]
            , (android.widget.LinearLayout) bindings[38]
            , (gov.va.vamf.vavideoconnect.utils.DraggableButton) bindings[15]
            , null // portrait - guideline50pct
            , null
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.ImageView) bindings[39]
            // landscape side panel views
            , (android.widget.TextView) bindings[24]
            , (android.widget.LinearLayout) bindings[23]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.ImageView) bindings[40]
            , (android.widget.ImageView) bindings[41]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , null // portrait - midDivider
            , (android.widget.ImageView) bindings[42]
            , (android.widget.RelativeLayout) bindings[46]
            , (android.view.View) bindings[29] // participantDivider
            , (android.widget.TextView) bindings[27]
            , (androidx.recyclerview.widget.RecyclerView) bindings[30]
            , bindings[6] != null ? gov.va.vamf.vavideoconnect.databinding.PeripheralStackBinding.bind((android.view.View) bindings[6]) : null
            , (android.widget.LinearLayout) bindings[17]
            , bindings[8] != null ? gov.va.vamf.vavideoconnect.databinding.SessionReconnNotificationBinding.bind((android.view.View) bindings[8]) : null
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.Button) bindings[33]
            , (android.widget.RelativeLayout) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , bindings[12] != null ? gov.va.vamf.vavideoconnect.databinding.SilentSignalGuestButtonBinding.bind((android.view.View) bindings[12]) : null
            , bindings[9] != null ? gov.va.vamf.vavideoconnect.databinding.SilentSignalGuestButtonBinding.bind((android.view.View) bindings[9]) : null // silentSignalGuestUndocked
            , (android.widget.ImageView) bindings[14]
            , (android.widget.Button) bindings[18]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[26]
            , null // portrait - topDivider
            , (android.widget.ImageView) bindings[21]
            , (androidx.fragment.app.FragmentContainerView) bindings[20]
        );
        // The landscape binding clears the tags of two more views than portrait does, sidePanel
        // and signalButtonLayoutUndocked, because only this layout tags them.
        this.localViewLayout.setTag(null);
        this.mainViewLayout.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.sidePanel.setTag(null);
        this.signalButtonLayout.setTag(null);
        this.signalButtonLayoutUndocked.setTag(null);
        // Attaches this binding to the root view so it can be retrieved from that view afterwards.
        setRootTag(root);
        // Starts from a full invalidation so the first pass applies the scale even if no view
        // model is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment of the full-rebind bit 0x4, which also replaces the all-ones
                // value the field starts with.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any flag bit is set, not only those tied to the view model.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Only variable id 1, viewModel, is known here; for any other id nothing changes and
            // false is returned.
            if (1 == variableId) {
                // A value of the wrong type fails this cast with a ClassCastException.
                setViewModel((gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel ViewModel) {
        // The reference is stored before the flag is set, so the pass that sees bit 0x2 also sees
        // the new view model.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Tells anything observing this binding that property 1, the view model, changed.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local id 0, the viewScale LiveData, is observed; for other ids no flag is set and
        // false is returned.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelViewScale((androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelViewScale(androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale> ViewModelViewScale, int fieldId) {
        // On a value change it sets bit 0x1. For example, if the flags were 0x2, they become 0x3,
        // and the next pass rereads viewScale.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags together under the lock keeps a concurrent setter from
            // setting a bit that this pass then wipes unseen.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel viewModel = mViewModel;
        androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale> viewModelViewScale = null;
        gov.va.vamf.vavideoconnect.utils.ViewScale viewModelViewScaleGetValue = null;



        // Any of the three bits, 0x1, 0x2 or 0x4, leads to the same full reread. No flag selects a
        // narrower update.
        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.viewScale
                    viewModelViewScale = viewModel.getViewScale();
                }
                // Moves the observer to the current LiveData, or removes it when that is null, so
                // a replaced view model stops driving this layout.
                updateLiveDataRegistration(0, viewModelViewScale);


                // When there is no LiveData or no posted value, the scale passed on stays null.
                if (viewModelViewScale != null) {
                    // read viewModel.viewScale.getValue()
                    viewModelViewScaleGetValue = viewModelViewScale.getValue();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {
            // Same sink as in portrait: the scale read in this pass sets localViewLayout's
            // constraint ratio, null included.
            gov.va.vamf.vavideoconnect.utils.ViewScaleKt.setLayoutConstraintRatio(this.localViewLayout, viewModelViewScaleGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.viewScale
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
