/*
 * Keeps the conference screen's views at this width wired to the shared ActivityConferenceBinding
 * fields, and sizes the local video layout from the view model's viewScale. The static table gives
 * each view id a slot in the array that mapBindings fills. The constructor pulls views from those
 * slots, binds each included layout that was found, and hands everything to the superclass. A long
 * bit mask, mDirtyFlags, records pending work. setViewModel, invalidateAll and the LiveData
 * callback set bits under a lock, and executeBindings takes and clears them, re-reads viewScale
 * and applies it through setLayoutConstraintRatio.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import gov.va.vamf.vavideoconnect.R;

/**
 * Only one observed value, the view model's viewScale LiveData, ever changes a view here; every
 * other view is simply handed to the superclass fields.
 */
public class ActivityConferenceBindingW600dpImpl extends ActivityConferenceBinding {

    /**
     * Null because no include goes through the IncludedLayouts path; included layouts are located
     * as plain views through sViewsWithIds and bound one by one in the constructor.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Keys are view ids and values are slots in the bindings array. Slots 0 to 3 are not
        // listed here, yet the constructor reads them as the root, two layouts passed to the
        // superclass, and mboundView3.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.peripheral_stack_include, 4);
        sViewsWithIds.put(R.id.conference_heading, 5);
        sViewsWithIds.put(R.id.reconnNotificationLayout, 6);
        sViewsWithIds.put(R.id.callToolbar, 7);
        sViewsWithIds.put(R.id.ccHistoryView, 8);
        sViewsWithIds.put(R.id.silentSignalGuest, 9);
        sViewsWithIds.put(R.id.remoteViewLayout, 10);
        sViewsWithIds.put(R.id.stethoscope_view, 11);
        sViewsWithIds.put(R.id.flashlight_btn, 12);
        sViewsWithIds.put(R.id.hideShowPeripheralStack, 13);
        sViewsWithIds.put(R.id.presentationViewLayout, 14);
        sViewsWithIds.put(R.id.changeLayoutBtn, 15);
        sViewsWithIds.put(R.id.stopShareBtn, 16);
        sViewsWithIds.put(R.id.hideShowSelfView, 17);
        sViewsWithIds.put(R.id.versionAwarenessFragment, 18);
        sViewsWithIds.put(R.id.vaCaresHostAlert, 19);
        sViewsWithIds.put(R.id.liveCaptionsLayout, 20);
        sViewsWithIds.put(R.id.liveCaptions, 21);
        sViewsWithIds.put(R.id.ccHistoryViewGuide, 22);
        sViewsWithIds.put(R.id.subHeader, 23);
        sViewsWithIds.put(R.id.guideline50pct, 24);
        sViewsWithIds.put(R.id.participantsHeader, 25);
        sViewsWithIds.put(R.id.conferenceLockedIcon, 26);
        sViewsWithIds.put(R.id.participantsList, 27);
        sViewsWithIds.put(R.id.chatHeader, 28);
        sViewsWithIds.put(R.id.chat, 29);
        sViewsWithIds.put(R.id.topDivider, 30);
        sViewsWithIds.put(R.id.midDivider, 31);
        sViewsWithIds.put(R.id.chatEntryLayout, 32);
        sViewsWithIds.put(R.id.chatEditText, 33);
        sViewsWithIds.put(R.id.sendChatBtn, 34);
        sViewsWithIds.put(R.id.signalButtonLayout, 35);
        sViewsWithIds.put(R.id.disconnect_bg, 36);
        sViewsWithIds.put(R.id.disconnect_in_progress, 37);
        sViewsWithIds.put(R.id.disconnect_progress_indicator, 38);
        sViewsWithIds.put(R.id.networkConnectionAlert, 39);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView3;

    public ActivityConferenceBindingW600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 40 is the array length and must exceed the highest slot used, 39, so a view given slot
        // 40 would need this raised to 41.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
    }
    private ActivityConferenceBindingW600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves one observed-field slot, slot 0, which executeBindings registers the
        // viewScale LiveData into. An included layout is bound only when its root view was found,
        // so for example an empty slot 7 gives a null callToolbar binding rather than an
        // exception.
        super(bindingComponent, root, 1
            , null
            , bindings[7] != null ? gov.va.vamf.vavideoconnect.databinding.CallToolbarBinding.bind((android.view.View) bindings[7]) : null
            , bindings[8] != null ? gov.va.vamf.vavideoconnect.databinding.CcHistoryBinding.bind((android.view.View) bindings[8]) : null
            , (android.view.View) bindings[22]
            , (android.widget.Button) bindings[15]
            , (androidx.recyclerview.widget.RecyclerView) bindings[29]
            , null
            , (android.widget.EditText) bindings[33]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[32]
            , (android.widget.TextView) bindings[28]
            , null
            , null
            , bindings[5] != null ? gov.va.vamf.vavideoconnect.databinding.ConferenceHeadingBinding.bind((android.view.View) bindings[5]) : null
            , (android.widget.ImageView) bindings[26]
            , (android.widget.FrameLayout) bindings[36]
            , (android.widget.FrameLayout) bindings[37]
            , (com.google.android.material.progressindicator.CircularProgressIndicator) bindings[38]
            , null
            , (gov.va.vamf.vavideoconnect.utils.DraggableButton) bindings[12]
            , (androidx.constraintlayout.widget.Guideline) bindings[24]
            , null
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[17]
            , null
            , (android.widget.TextView) bindings[21]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[2]
            , null
            , null
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.view.View) bindings[31]
            , null
            , (android.widget.RelativeLayout) bindings[39]
            , null
            , (android.widget.TextView) bindings[25]
            , (androidx.recyclerview.widget.RecyclerView) bindings[27]
            , bindings[4] != null ? gov.va.vamf.vavideoconnect.databinding.PeripheralStackBinding.bind((android.view.View) bindings[4]) : null
            , (android.widget.LinearLayout) bindings[14]
            , bindings[6] != null ? gov.va.vamf.vavideoconnect.databinding.SessionReconnNotificationBinding.bind((android.view.View) bindings[6]) : null
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.Button) bindings[34]
            , null
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[35]
            , null
            , bindings[9] != null ? gov.va.vamf.vavideoconnect.databinding.SilentSignalGuestButtonBinding.bind((android.view.View) bindings[9]) : null
            , null
            , (android.widget.ImageView) bindings[11]
            , (android.widget.Button) bindings[16]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[23]
            , (android.view.View) bindings[30]
            , (android.widget.ImageView) bindings[19]
            , (androidx.fragment.app.FragmentContainerView) bindings[18]
            );
        // These views are already stored in fields, so their tags are reset to null.
        this.localViewLayout.setTag(null);
        this.mainViewLayout.setTag(null);
        // The root and slot 3 are not passed to the superclass, so they are held here only long
        // enough to clear their tags.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[3];
        this.mboundView3.setTag(null);
        // Links this binding to the root view so it can later be looked up from that view.
        setRootTag(root);
        // Sets flag 2 so the first executeBindings applies the ratio even before any view model is
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR is enough, because any bit inside 0x7 makes
                // executeBindings run every binding.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending; the field starts with all bits set, so this stays
            // true until the first executeBindings clears it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 is the viewModel variable; any other id returns false so the caller can tell this
        // layout has no such variable.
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
            // Set under the same lock executeBindings uses to take and clear the flags, so the bit
            // cannot fall between that read and clear.
            mDirtyFlags |= 0x2L;
        }
        // Tells listeners on this binding that property 1 changed, then schedules executeBindings,
        // which re-reads viewScale from the new model.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Local field 0 is the viewScale LiveData registered in executeBindings; no other id
            // is in use, so anything else returns false.
            case 0 :
                return onChangeViewModelViewScale((androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelViewScale(androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale> ViewModelViewScale, int fieldId) {
        // A LiveData change arrives with fieldId 0, which sets flag 0, and returning true lets the
        // base class schedule a rebind; any other fieldId is ignored.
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
            // Snapshot and clear in one locked step: a change that lands while the bindings run
            // sets a fresh bit and triggers another pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale> viewModelViewScale = null;
        gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel viewModel = mViewModel;
        gov.va.vamf.vavideoconnect.utils.ViewScale viewModelViewScaleGetValue = null;

        // 0x7 covers all three flags, so a viewScale change (0x1), a new view model (0x2) or
        // invalidateAll (0x4) each reaches the reads below; after setViewModel, for example, 0x2 &
        // 0x7 = 2.
        if ((dirtyFlags & 0x7L) != 0) {



                // With a null view model, viewModelViewScale stays null.
                if (viewModel != null) {
                    // read viewModel.viewScale
                    viewModelViewScale = viewModel.getViewScale();
                }
                // Called even with null: slot 0 then stops observing whatever LiveData it held, so
                // the viewScale of a replaced or cleared view model no longer triggers rebinds.
                updateLiveDataRegistration(0, viewModelViewScale);


                // getValue can return null before the LiveData holds a value; that null is passed
                // on unchanged.
                if (viewModelViewScale != null) {
                    // read viewModel.viewScale.getValue()
                    viewModelViewScaleGetValue = viewModelViewScale.getValue();
                }
        }
        // Same mask as the read above, so the ratio is applied whenever viewScale was read,
        // including when the value is null.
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
