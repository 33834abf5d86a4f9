/*
 * Wires the conference screen's wide landscape layout into the shared ActivityConferenceBinding
 * fields, and sizes the local video layout from the view model's viewScale. This layout has a side
 * panel, barriers and a second, undocked silent-signal button. Views are found by id into a
 * 50-slot array, and the constructor casts them or binds included layouts into the superclass.
 * Change tracking runs through the mDirtyFlags bit mask. Bits are raised by setViewModel,
 * invalidateAll and the LiveData callback, and executeBindings consumes them under the same lock,
 * re-registers the LiveData and calls setLayoutConstraintRatio.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import gov.va.vamf.vavideoconnect.R;

/**
 * The view model's viewScale is the only value observed; all other views are only cast and passed
 * to the superclass.
 */
public class ActivityConferenceBindingW600dpLandImpl extends ActivityConferenceBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No include goes through IncludedLayouts; each included layout is reached as an ordinary
        // view through sViewsWithIds and bound in the constructor.
        sIncludes = null;
        // View id to bindings-array slot. Slots 0 to 5 are absent and are read in the constructor
        // as the root and five layouts passed to the superclass; silentSignalGuest (12) and
        // silentSignalGuestUndocked (9) are separate slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.peripheral_stack_include, 6);
        sViewsWithIds.put(R.id.conference_heading, 7);
        sViewsWithIds.put(R.id.reconnNotificationLayout, 8);
        sViewsWithIds.put(R.id.silentSignalGuestUndocked, 9);
        sViewsWithIds.put(R.id.callToolbar, 10);
        sViewsWithIds.put(R.id.ccHistoryView, 11);
        sViewsWithIds.put(R.id.silentSignalGuest, 12);
        sViewsWithIds.put(R.id.remoteViewLayout, 13);
        sViewsWithIds.put(R.id.stethoscope_view, 14);
        sViewsWithIds.put(R.id.flashlight_btn, 15);
        sViewsWithIds.put(R.id.hideShowPeripheralStack, 16);
        sViewsWithIds.put(R.id.presentationViewLayout, 17);
        sViewsWithIds.put(R.id.hdBarrier, 18);
        sViewsWithIds.put(R.id.stopShareBtn, 19);
        sViewsWithIds.put(R.id.changeLayoutBtn, 20);
        sViewsWithIds.put(R.id.hideShowSelfView, 21);
        sViewsWithIds.put(R.id.versionAwarenessFragment, 22);
        sViewsWithIds.put(R.id.vaCaresHostAlert, 23);
        sViewsWithIds.put(R.id.barrier, 24);
        sViewsWithIds.put(R.id.liveCaptionsLayout, 25);
        sViewsWithIds.put(R.id.liveCaptions, 26);
        sViewsWithIds.put(R.id.ccHistoryViewGuide, 27);
        sViewsWithIds.put(R.id.subHeader, 28);
        sViewsWithIds.put(R.id.participantsHeader, 29);
        sViewsWithIds.put(R.id.conferenceLockedIcon, 30);
        sViewsWithIds.put(R.id.participantDivider, 31);
        sViewsWithIds.put(R.id.participantsList, 32);
        sViewsWithIds.put(R.id.chatView, 33);
        sViewsWithIds.put(R.id.chatEntryLayout, 34);
        sViewsWithIds.put(R.id.chatEditText, 35);
        sViewsWithIds.put(R.id.sendChatBtn, 36);
        sViewsWithIds.put(R.id.chatLayout, 37);
        sViewsWithIds.put(R.id.chatHeader, 38);
        sViewsWithIds.put(R.id.chatDivider, 39);
        sViewsWithIds.put(R.id.chat, 40);
        sViewsWithIds.put(R.id.draggableSeparator, 41);
        sViewsWithIds.put(R.id.hideShowSidePanelBtn, 42);
        sViewsWithIds.put(R.id.mainRaisedHandIcon, 43);
        sViewsWithIds.put(R.id.mainRaisedHandOnlyIcon, 44);
        sViewsWithIds.put(R.id.missedChatsIcon, 45);
        sViewsWithIds.put(R.id.disconnect_bg, 46);
        sViewsWithIds.put(R.id.disconnect_in_progress, 47);
        sViewsWithIds.put(R.id.disconnect_progress_indicator, 48);
        sViewsWithIds.put(R.id.networkConnectionAlert, 49);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ActivityConferenceBindingW600dpLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 50 slots, one more than the highest index listed, 49; a new slot 50 would need this
        // raised.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 50, sIncludes, sViewsWithIds));
    }
    private ActivityConferenceBindingW600dpLandImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves a single observed-field slot for the viewScale LiveData. Included layouts
        // in slots 6 to 12 are bound only if their root was found, otherwise null is passed.
        // SilentSignalGuestButtonBinding.bind runs separately on slots 12 and 9, giving two
        // independent button bindings.
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.Barrier) bindings[24]
            , bindings[10] != null ? gov.va.vamf.vavideoconnect.databinding.CallToolbarBinding.bind((android.view.View) bindings[10]) : null
            , bindings[11] != null ? gov.va.vamf.vavideoconnect.databinding.CcHistoryBinding.bind((android.view.View) bindings[11]) : null
            , (android.view.View) bindings[27]
            , (android.widget.Button) bindings[20]
            , (androidx.recyclerview.widget.RecyclerView) bindings[40]
            , (android.view.View) bindings[39]
            , (android.widget.EditText) bindings[35]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[34]
            , (android.widget.TextView) bindings[38]
            , (android.widget.LinearLayout) bindings[37]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[33]
            , bindings[7] != null ? gov.va.vamf.vavideoconnect.databinding.ConferenceHeadingBinding.bind((android.view.View) bindings[7]) : null
            , (android.widget.ImageView) bindings[30]
            , (android.widget.FrameLayout) bindings[46]
            , (android.widget.FrameLayout) bindings[47]
            , (com.google.android.material.progressindicator.CircularProgressIndicator) bindings[48]
            , (android.widget.LinearLayout) bindings[41]
            , (gov.va.vamf.vavideoconnect.utils.DraggableButton) bindings[15]
            , null
            , (androidx.constraintlayout.widget.Barrier) bindings[18]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[42]
            , (android.widget.TextView) bindings[26]
            , (android.widget.LinearLayout) bindings[25]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.ImageView) bindings[43]
            , (android.widget.ImageView) bindings[44]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , null
            , (android.widget.ImageView) bindings[45]
            , (android.widget.RelativeLayout) bindings[49]
            , (android.view.View) bindings[31]
            , (android.widget.TextView) bindings[29]
            , (androidx.recyclerview.widget.RecyclerView) bindings[32]
            , bindings[6] != null ? gov.va.vamf.vavideoconnect.databinding.PeripheralStackBinding.bind((android.view.View) bindings[6]) : null
            , (android.widget.LinearLayout) bindings[17]
            , bindings[8] != null ? gov.va.vamf.vavideoconnect.databinding.SessionReconnNotificationBinding.bind((android.view.View) bindings[8]) : null
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.Button) bindings[36]
            , (android.widget.RelativeLayout) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , bindings[12] != null ? gov.va.vamf.vavideoconnect.databinding.SilentSignalGuestButtonBinding.bind((android.view.View) bindings[12]) : null
            , bindings[9] != null ? gov.va.vamf.vavideoconnect.databinding.SilentSignalGuestButtonBinding.bind((android.view.View) bindings[9]) : null
            , (android.widget.ImageView) bindings[14]
            , (android.widget.Button) bindings[19]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[28]
            , null
            , (android.widget.ImageView) bindings[23]
            , (androidx.fragment.app.FragmentContainerView) bindings[22]
            );
        // These views already sit in fields, so their tags are reset to null; mboundView0 is the
        // root, kept here because it is not passed to the superclass.
        this.localViewLayout.setTag(null);
        this.mainViewLayout.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        // sidePanel and both signal-button layouts also come from the untabled slots 3 to 5 and
        // get the same tag reset.
        this.sidePanel.setTag(null);
        this.signalButtonLayout.setTag(null);
        this.signalButtonLayoutUndocked.setTag(null);
        // Attaches this binding to root so the binding can be found from the view later.
        setRootTag(root);
        // Flag 2 makes the first pass apply the ratio even while no view model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment is enough, since any bit inside 0x7 makes executeBindings run every
                // binding.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True until the first executeBindings, because the field starts as all ones.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 1, the viewModel variable, is known here; other ids return false.
        if (1 == variableId) {
            setViewModel((gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Flag 1 is raised inside the lock shared with executeBindings so it is not lost while
            // flags are being taken.
            mDirtyFlags |= 0x2L;
        }
        // Notifies listeners on this binding of property 1, then schedules executeBindings to read
        // the new model's viewScale.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Slot 0 holds the viewScale LiveData; any other local field id returns false.
            case 0 :
                return onChangeViewModelViewScale((androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelViewScale(androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale> ViewModelViewScale, int fieldId) {
        // LiveData changes come in as fieldId 0; setting flag 0 and returning true makes the base
        // class schedule a rebind.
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
            // Taking and clearing together under the lock means a change during binding sets a new
            // bit and causes another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale> viewModelViewScale = null;
        gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel viewModel = mViewModel;
        gov.va.vamf.vavideoconnect.utils.ViewScale viewModelViewScaleGetValue = null;

        // 0x7 spans flags 0 to 2, so a viewScale change, a new view model or a full invalidate
        // each lead to the read; for example, 0x1 & 0x7 = 1.
        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.viewScale
                    viewModelViewScale = viewModel.getViewScale();
                }
                // Runs with null too, so slot 0 drops the LiveData of a view model that was
                // replaced or cleared.
                updateLiveDataRegistration(0, viewModelViewScale);


                // The LiveData may hold no value yet, in which case null is passed on.
                if (viewModelViewScale != null) {
                    // read viewModel.viewScale.getValue()
                    viewModelViewScaleGetValue = viewModelViewScale.getValue();
                }
        }
        // Uses the same mask as the read, so a null value is still applied to localViewLayout.
        if ((dirtyFlags & 0x7L) != 0) {

            gov.va.vamf.vavideoconnect.utils.ViewScaleKt.setLayoutConstraintRatio(this.localViewLayout, viewModelViewScaleGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.viewScale
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): invalidate all
    flag mapping end*/
}
