/*
 * Holds the twenty-three views of the address form as public final fields, and offers static
 * inflate and bind methods that return one of the variant bindings typed as this abstract class.
 * Each overload without a component passes DataBindingUtil.getDefaultComponent() on to the
 * overload that takes one. For inflate, that overload hands the layout id to
 * ViewDataBinding.inflateInternal. For bind, it hands the layout id to ViewDataBinding.bind. A
 * variant class fills an array of views and casts its slots into the protected constructor, which
 * only stores them.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gov.va.vamf.vavideoconnect.R;

/**
 * Data binding of patient_entry_location_details (default and w600dp variants), the address form
 * that ActivityPatientEntryBinding includes as details_layout. The layout declares no variable, so
 * the bindings only hold its views.
 */
public abstract class PatientEntryLocationDetailsBinding extends ViewDataBinding {
  /**
   * The form repeats a trio of label, TextInputLayout wrapper and input for each address part, and
   * this field is the input of the first trio in field order.
   */
  @NonNull
  public final TextInputEditText additionalDetailInput;

  @NonNull
  public final TextInputLayout additionalDetailInputLayout;

  @NonNull
  public final TextView additionalDetailLabel;

  /**
   * A TextView rather than a Button, and the layout binds no click handler, so whoever holds the
   * binding must attach any click behaviour.
   */
  @NonNull
  public final TextView backLink;

  @NonNull
  public final TextInputEditText cityInput;

  @NonNull
  public final TextInputLayout cityInputLayout;

  @NonNull
  public final TextView cityLabel;

  @NonNull
  public final TextView locationEntryTitle;

  /**
   * An AutoCompleteTextView rather than a TextInputEditText, so it can show a drop-down of
   * choices; stateInput is built the same way.
   */
  @NonNull
  public final AutoCompleteTextView locationInput;

  @NonNull
  public final TextInputLayout locationInputLayout;

  @NonNull
  public final TextView locationLabel;

  @NonNull
  public final AutoCompleteTextView stateInput;

  @NonNull
  public final TextInputLayout stateInputLayout;

  @NonNull
  public final TextView stateLabel;

  @NonNull
  public final TextInputEditText streetNameInput;

  @NonNull
  public final TextInputLayout streetNameInputLayout;

  @NonNull
  public final TextView streetNameLabel;

  @NonNull
  public final TextInputEditText streetNumberInput;

  @NonNull
  public final TextInputLayout streetNumberInputLayout;

  @NonNull
  public final TextView streetNumberLabel;

  @NonNull
  public final TextInputEditText zipcodeInput;

  @NonNull
  public final TextInputLayout zipcodeInputLayout;

  @NonNull
  public final TextView zipcodeLabel;

  /**
   * The view parameters come in alphabetical field order, not in the slot order of the variant's
   * id table, so each variant must cast the matching slot for each position.
   */
  protected PatientEntryLocationDetailsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextInputEditText additionalDetailInput,
      TextInputLayout additionalDetailInputLayout,
      TextView additionalDetailLabel,
      TextView backLink,
      TextInputEditText cityInput,
      TextInputLayout cityInputLayout,
      TextView cityLabel,
      TextView locationEntryTitle,
      AutoCompleteTextView locationInput,
      TextInputLayout locationInputLayout,
      TextView locationLabel,
      AutoCompleteTextView stateInput,
      TextInputLayout stateInputLayout,
      TextView stateLabel,
      TextInputEditText streetNameInput,
      TextInputLayout streetNameInputLayout,
      TextView streetNameLabel,
      TextInputEditText streetNumberInput,
      TextInputLayout streetNumberInputLayout,
      TextView streetNumberLabel,
      TextInputEditText zipcodeInput,
      TextInputLayout zipcodeInputLayout,
      TextView zipcodeLabel) {
    // ViewDataBinding keeps the root, the component and the local field count; the assignments
    // after it only store the views.
    super(_bindingComponent, _root, _localFieldCount);
    this.additionalDetailInput = additionalDetailInput;
    this.additionalDetailInputLayout = additionalDetailInputLayout;
    this.additionalDetailLabel = additionalDetailLabel;
    this.backLink = backLink;
    this.cityInput = cityInput;
    this.cityInputLayout = cityInputLayout;
    this.cityLabel = cityLabel;
    this.locationEntryTitle = locationEntryTitle;
    this.locationInput = locationInput;
    this.locationInputLayout = locationInputLayout;
    this.locationLabel = locationLabel;
    this.stateInput = stateInput;
    this.stateInputLayout = stateInputLayout;
    this.stateLabel = stateLabel;
    this.streetNameInput = streetNameInput;
    this.streetNameInputLayout = streetNameInputLayout;
    this.streetNameLabel = streetNameLabel;
    this.streetNumberInput = streetNumberInput;
    this.streetNumberInputLayout = streetNumberInputLayout;
    this.streetNumberLabel = streetNumberLabel;
    this.zipcodeInput = zipcodeInput;
    this.zipcodeInputLayout = zipcodeInputLayout;
    this.zipcodeLabel = zipcodeLabel;
  }

  @NonNull
  public static PatientEntryLocationDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is whatever was set through DataBindingUtil.setDefaultComponent, and
    // is null if none was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.patient_entry_location_details, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static PatientEntryLocationDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // DataBindingUtil inflates the layout and reads the inflated root's tag to choose which
    // variant class to build, so the layout-w600dp resource yields the wide variant.
    return ViewDataBinding.<PatientEntryLocationDetailsBinding>inflateInternal(inflater, R.layout.patient_entry_location_details, root, attachToRoot, component);
  }

  @NonNull
  public static PatientEntryLocationDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.patient_entry_location_details, null, false, component)
   */
  @NonNull
  @Deprecated
  public static PatientEntryLocationDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so no parent layout params are applied and the caller must add the
    // returned root to a view tree itself.
    return ViewDataBinding.<PatientEntryLocationDetailsBinding>inflateInternal(inflater, R.layout.patient_entry_location_details, null, false, component);
  }

  /**
   * The view must be the form's own root, because a child view lacks the tag that selects the
   * variant class.
   */
  public static PatientEntryLocationDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static PatientEntryLocationDetailsBinding bind(@NonNull View view, @Nullable Object component) {
    // The root's tag names the variant that was inflated, and the mapper builds its binding class.
    return (PatientEntryLocationDetailsBinding)bind(component, view, R.layout.patient_entry_location_details);
  }
}
