/*
 * Connects the wide-screen form, which Android's resource system picks when the available width is
 * at least 600dp, to the same abstract binding as the default form. Its slot table, its 24-slot
 * mapping pass and its casts match the default form's one for one. Because of that, both variants
 * fill identical public fields and callers need not know which variant they got. Construction ends
 * by tagging the root and requesting one rebind. Rebinding then only resets the dirty bit, as the
 * layout has no variables to apply.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gov.va.vamf.vavideoconnect.R;

/**
 * Binding for layout-w600dp/patient_entry_location_details. Only the root carries a tag; every other
 * view is found by its id. The layout binds no expression, so executeBindings has nothing to set.
 */
@SuppressWarnings("unchecked")
public class PatientEntryLocationDetailsBindingW600dpImpl extends PatientEntryLocationDetailsBinding  {

    /**
     * Null: the wide form nests no other layout, so there are no included bindings to create while
     * mapping.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root, found by its tag; the ids take slots 1 to 23.
        sViewsWithIds = new android.util.SparseIntArray();
        // The numbering must stay the same as in the default form's table and as in the casts
        // below. For example, slot 17 feeds stateInput as an AutoCompleteTextView, and changing it
        // would break the cast or the field.
        sViewsWithIds.put(R.id.locationEntryTitle, 1);
        sViewsWithIds.put(R.id.back_link, 2);
        sViewsWithIds.put(R.id.streetNumberLabel, 3);
        sViewsWithIds.put(R.id.streetNumberInputLayout, 4);
        sViewsWithIds.put(R.id.streetNumberInput, 5);
        sViewsWithIds.put(R.id.streetNameLabel, 6);
        sViewsWithIds.put(R.id.streetNameInputLayout, 7);
        sViewsWithIds.put(R.id.streetNameInput, 8);
        sViewsWithIds.put(R.id.additionalDetailLabel, 9);
        sViewsWithIds.put(R.id.additionalDetailInputLayout, 10);
        sViewsWithIds.put(R.id.additionalDetailInput, 11);
        sViewsWithIds.put(R.id.cityLabel, 12);
        sViewsWithIds.put(R.id.cityInputLayout, 13);
        sViewsWithIds.put(R.id.cityInput, 14);
        sViewsWithIds.put(R.id.stateLabel, 15);
        sViewsWithIds.put(R.id.stateInputLayout, 16);
        sViewsWithIds.put(R.id.stateInput, 17);
        sViewsWithIds.put(R.id.zipcodeLabel, 18);
        sViewsWithIds.put(R.id.zipcodeInputLayout, 19);
        sViewsWithIds.put(R.id.zipcodeInput, 20);
        sViewsWithIds.put(R.id.locationLabel, 21);
        sViewsWithIds.put(R.id.locationInputLayout, 22);
        sViewsWithIds.put(R.id.locationInput, 23);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * mapBindings fills 24 slots: slot 0 for the root found by its tag, then 1 to 23 from the id
     * table. A view id absent from this layout leaves its slot null.
     */
    public PatientEntryLocationDetailsBindingW600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }
    private PatientEntryLocationDetailsBindingW600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because nothing observable is bound. The casts run in the
        // base constructor's alphabetical order, so bindings[2] becomes backLink and bindings[20]
        // becomes zipcodeInput.
        super(bindingComponent, root, 0
            , (com.google.android.material.textfield.TextInputEditText) bindings[11]
            , (com.google.android.material.textfield.TextInputLayout) bindings[10]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[2]
            , (com.google.android.material.textfield.TextInputEditText) bindings[14]
            , (com.google.android.material.textfield.TextInputLayout) bindings[13]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[1]
            , (android.widget.AutoCompleteTextView) bindings[23]
            , (com.google.android.material.textfield.TextInputLayout) bindings[22]
            , (android.widget.TextView) bindings[21]
            , (android.widget.AutoCompleteTextView) bindings[17]
            , (com.google.android.material.textfield.TextInputLayout) bindings[16]
            , (android.widget.TextView) bindings[15]
            , (com.google.android.material.textfield.TextInputEditText) bindings[8]
            , (com.google.android.material.textfield.TextInputLayout) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (com.google.android.material.textfield.TextInputEditText) bindings[20]
            , (com.google.android.material.textfield.TextInputLayout) bindings[19]
            , (android.widget.TextView) bindings[18]
            );
        // The wide layout's root must also be a LinearLayout, or this cast throws.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Removes the marker tag used to select this class, and setRootTag then puts the binding
        // on the root so DataBindingUtil.getBinding can return it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the layout dirty at once, so the first scheduled pass runs executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The single bit 0x1 covers the whole layout. requestRebind only schedules the
                // pass, so bindings are not run within this call.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reports work pending from construction or invalidateAll until executeBindings resets
            // the bits.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout has no variable, so no id is accepted.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false in every case: the constructor tracks no observable field, so there is
        // nothing to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Takes the same lock as invalidateAll, so an invalidate racing with this reset either
            // comes before it or sets the bit again afterwards.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
