/*
 * Binds the portrait conference screen's views to a ConferenceActivityViewModel and keeps one
 * observed value, the view model's viewScale LiveData, applied to localViewLayout. The constructor
 * walks the root once through mapBindings into a 38-slot array. It casts each slot into the
 * superclass field it fills and passes null for views this layout lacks. Changes arrive through
 * setViewModel or the LiveData callback onFieldChange; each sets a bit in mDirtyFlags and requests
 * a rebind. executeBindings later takes and clears those bits and re-applies the scale.
 * mDirtyFlags is the state shared between the setters and the rebind pass, so every read and write
 * of it is synchronized.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gov.va.vamf.vavideoconnect.R;

@SuppressWarnings("unchecked")
public class ActivityConferenceBindingImpl extends ActivityConferenceBinding  {

    /**
     * Left null, so no include is tracked through IncludedLayouts; included layouts are instead
     * bound in the constructor from the plain views found at their ids.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its slot in the bindings array. Slots 0 to 3 are not listed here; they
     * hold the root and the views found by tag, whose tags the constructor clears.
     */
    @Nullable private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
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
        sViewsWithIds.put(R.id.stopShareBtn, 15);
        sViewsWithIds.put(R.id.hideShowSelfView, 16);
        sViewsWithIds.put(R.id.versionAwarenessFragment, 17);
        sViewsWithIds.put(R.id.vaCaresHostAlert, 18);
        sViewsWithIds.put(R.id.liveCaptionsLayout, 19);
        sViewsWithIds.put(R.id.liveCaptions, 20);
        sViewsWithIds.put(R.id.ccHistoryViewGuide, 21);
        sViewsWithIds.put(R.id.subHeader, 22);
        sViewsWithIds.put(R.id.guideline50pct, 23);
        sViewsWithIds.put(R.id.participantsHeader, 24);
        sViewsWithIds.put(R.id.conferenceLockedIcon, 25);
        sViewsWithIds.put(R.id.participantsList, 26);
        sViewsWithIds.put(R.id.chatHeader, 27);
        sViewsWithIds.put(R.id.chat, 28);
        sViewsWithIds.put(R.id.topDivider, 29);
        sViewsWithIds.put(R.id.midDivider, 30);
        sViewsWithIds.put(R.id.chatEntryLayout, 31);
        sViewsWithIds.put(R.id.chatEditText, 32);
        sViewsWithIds.put(R.id.sendChatBtn, 33);
        sViewsWithIds.put(R.id.disconnect_bg, 34);
        sViewsWithIds.put(R.id.disconnect_in_progress, 35);
        sViewsWithIds.put(R.id.disconnect_progress_indicator, 36);
        // This is the highest slot, 37, which is why mapBindings is asked for 37 + 1 = 38 slots.
        sViewsWithIds.put(R.id.networkConnectionAlert, 37);
    }
    /**
     * Slot 0, the root layout. It is kept only so that its tag can be cleared after mapping.
     */
    @NonNull private final android.widget.RelativeLayout mboundView0;

    public ActivityConferenceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 38 must stay one more than the largest slot in sViewsWithIds; a new id-mapped view
        // at slot 38 would need 39 here.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 38, sIncludes, sViewsWithIds));
    }
    /**
     * Arguments must follow the superclass constructor's parameter order exactly. The leading 1 is
     * the number of observed local fields, matching the single LiveData registered under local id
     * 0.
     */
    private ActivityConferenceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // included layouts are bound from their root views; views missing from this layout are passed as null
        super(bindingComponent, root, 1
            , null // barrier
            , bindings[7] != null ? gov.va.vamf.vavideoconnect.databinding.CallToolbarBinding.bind((android.view.View) bindings[7]) : null
            , bindings[8] != null ? gov.va.vamf.vavideoconnect.databinding.CcHistoryBinding.bind((android.view.View) bindings[8]) : null
            , (android.view.View) bindings[21]
            , null
            , (androidx.recyclerview.widget.RecyclerView) bindings[28]
            , null // chatDivider
            , (android.widget.EditText) bindings[32]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[31]
            , (android.widget.TextView) bindings[27]
            , null // chatLayout
            , null
            , bindings[5] != null ? gov.va.vamf.vavideoconnect.databinding.ConferenceHeadingBinding.bind((android.view.View) bindings[5]) : null
            , (android.widget.ImageView) bindings[25]
            , (android.widget.FrameLayout) bindings[34]
            , (android.widget.FrameLayout) bindings[35]
            , (com.google.android.material.progressindicator.CircularProgressIndicator) bindings[36]
            , null // draggableSeparator
            , (gov.va.vamf.vavideoconnect.utils.DraggableButton) bindings[12]
            , (androidx.constraintlayout.widget.Guideline) bindings[23]
            , null
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[16]
            , null // hideShowSidePanelBtn
            , (android.widget.TextView) bindings[20]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[2]
            , null // mainRaisedHandIcon
            , null // mainRaisedHandOnlyIcon
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.view.View) bindings[30]
            , null // missedChatsIcon
            , (android.widget.RelativeLayout) bindings[37]
            , null // participantDivider
            , (android.widget.TextView) bindings[24]
            , (androidx.recyclerview.widget.RecyclerView) bindings[26]
            , bindings[4] != null ? gov.va.vamf.vavideoconnect.databinding.PeripheralStackBinding.bind((android.view.View) bindings[4]) : null
            , (android.widget.LinearLayout) bindings[14]
            , bindings[6] != null ? gov.va.vamf.vavideoconnect.databinding.SessionReconnNotificationBinding.bind((android.view.View) bindings[6]) : null
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.Button) bindings[33]
            , null // sidePanel
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , null // signalButtonLayoutUndocked
            , bindings[9] != null ? gov.va.vamf.vavideoconnect.databinding.SilentSignalGuestButtonBinding.bind((android.view.View) bindings[9]) : null
            , null // silentSignalGuestUndocked
            , (android.widget.ImageView) bindings[11]
            , (android.widget.Button) bindings[15]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[22]
            , (android.view.View) bindings[29]
            , (android.widget.ImageView) bindings[18]
            , (androidx.fragment.app.FragmentContainerView) bindings[17]
        );
        // These tags only served mapBindings to locate the views; clearing them leaves the views
        // untagged once bound.
        this.localViewLayout.setTag(null);
        this.mainViewLayout.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.signalButtonLayout.setTag(null);
        // Stores this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        // Forces a first full bind even though no variable has been set yet.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. Bit 0x4 stands for a full rebind, and it replaces the
                // all-ones starting value of the field.
                mDirtyFlags = 0x4L;
        }
        // Schedules executeBindings instead of running it inline.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, whatever its meaning, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Id 1 is the viewModel variable, the same id passed to notifyPropertyChanged in
            // setViewModel. Any other id returns false so the caller knows it was not handled.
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
        // Null is accepted; the next executeBindings then passes a null scale to
        // setLayoutConstraintRatio.
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 records that the view model was replaced. It is ORed so that bits already
            // waiting for the next pass are kept.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local id 0 is the viewScale LiveData registered by updateLiveDataRegistration(0, ...) in
        // executeBindings; no other local field exists, so every other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelViewScale((androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelViewScale(androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale> ViewModelViewScale, int fieldId) {
        // Returning true tells the base class that the value changed and a rebind must be
        // scheduled.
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
            // The flags are taken and zeroed under the lock, so a change that arrives while
            // binding runs sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel viewModel = mViewModel;
        androidx.lifecycle.MutableLiveData<gov.va.vamf.vavideoconnect.utils.ViewScale> viewModelViewScale = null;
        gov.va.vamf.vavideoconnect.utils.ViewScale viewModelViewScaleGetValue = null;



        // The mask 0x7 covers all three flags, so any of them rereads the whole chain. For
        // example, after setViewModel the flags are 0x2, and 0x2 & 0x7 = 2, which is non-zero.
        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.viewScale
                    viewModelViewScale = viewModel.getViewScale();
                }
                // Runs even when the LiveData is null, so an old registration is dropped whenever
                // the view model or its LiveData changes or disappears.
                updateLiveDataRegistration(0, viewModelViewScale);


                // The LiveData may still hold no value; the scale then stays null and is applied
                // as null.
                if (viewModelViewScale != null) {
                    // read viewModel.viewScale.getValue()
                    viewModelViewScaleGetValue = viewModelViewScale.getValue();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {
            // Runs after every read above, so the layout always gets the value read in this same
            // pass.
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
