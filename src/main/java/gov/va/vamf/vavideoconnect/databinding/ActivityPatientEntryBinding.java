/*
 * Binds the activity_patient_entry layout to one field per required view, including two nested
 * bindings for the location details block and the crisis help block. Callers either inflate
 * through an overload, which builds the tree and passes its root to bind, or call bind on an
 * existing tree. bind resolves twenty-four ids one after another and builds the object only after
 * every lookup succeeds, so a returned instance holds no null field. The first missing id ends the
 * search and is reported in a NullPointerException.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gov.va.vamf.vavideoconnect.R;
import gov.va.vamf.vavideoconnect.utils.FuzzyAutoCompleteTextView;

public final class ActivityPatientEntryBinding implements ViewBinding {
  /**
   * The object getRoot returns: the same view passed to bind, held as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appVersion;

  /**
   * Typed as FuzzyAutoCompleteTextView, so the view with this id must be of that class or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final FuzzyAutoCompleteTextView autoCompleteTextView;

  @NonNull
  public final TextInputLayout autocompleteInputLayout;

  @NonNull
  public final Button backButton;

  @NonNull
  public final TextView conference;

  @NonNull
  public final Button connectButton;

  /**
   * Holds a child binding rather than a view; its own fields reach the views inside the details
   * block, and its root is the details_layout view.
   */
  @NonNull
  public final PatientEntryLocationDetailsBinding detailsLayout;

  @NonNull
  public final TextView findLocation;

  /**
   * The guideline fields are layout helpers that position other views, yet bind requires each one
   * exactly as it requires a visible view.
   */
  @NonNull
  public final Guideline guideline60;

  @NonNull
  public final Guideline guidelineLeft;

  @NonNull
  public final Guideline guidelineRight;

  @NonNull
  public final Guideline guidelineUseAgreementLeft;

  @NonNull
  public final Guideline guidelineUseAgreementRight;

  @NonNull
  public final TextInputLayout locationInput;

  @NonNull
  public final TextView locationLabel;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout nameInputLayout;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final Button useAgreementButton;

  /**
   * A ConstraintLayout Flow helper that arranges the views it references; bind requires it to
   * exist even though those views are reached through separate fields.
   */
  @NonNull
  public final Flow useAgreementLayout;

  @NonNull
  public final TextView useAgreementText;

  /**
   * Like detailsLayout, a child binding built from the veteran_crisis_help view, not the view
   * itself.
   */
  @NonNull
  public final VeteranCrisisHelpBinding veteranCrisisHelp;

  @NonNull
  public final TextView welcomeToVvc;

  /**
   * Private, so instances come only from bind, which has already confirmed every argument is
   * non-null.
   */
  private ActivityPatientEntryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView appIcon, @NonNull TextView appVersion,
      @NonNull FuzzyAutoCompleteTextView autoCompleteTextView,
      @NonNull TextInputLayout autocompleteInputLayout, @NonNull Button backButton,
      @NonNull TextView conference, @NonNull Button connectButton,
      @NonNull PatientEntryLocationDetailsBinding detailsLayout,
      @NonNull TextView findLocation, @NonNull Guideline guideline60,
      @NonNull Guideline guidelineLeft, @NonNull Guideline guidelineRight,
      @NonNull Guideline guidelineUseAgreementLeft,
      @NonNull Guideline guidelineUseAgreementRight, @NonNull TextInputLayout locationInput,
      @NonNull TextView locationLabel, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout nameInputLayout, @NonNull TextView nameLabel,
      @NonNull Button useAgreementButton, @NonNull Flow useAgreementLayout,
      @NonNull TextView useAgreementText, @NonNull VeteranCrisisHelpBinding veteranCrisisHelp,
      @NonNull TextView welcomeToVvc) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appVersion = appVersion;
    this.autoCompleteTextView = autoCompleteTextView;
    this.autocompleteInputLayout = autocompleteInputLayout;
    this.backButton = backButton;
    this.conference = conference;
    this.connectButton = connectButton;
    this.detailsLayout = detailsLayout;
    this.findLocation = findLocation;
    this.guideline60 = guideline60;
    this.guidelineLeft = guidelineLeft;
    this.guidelineRight = guidelineRight;
    this.guidelineUseAgreementLeft = guidelineUseAgreementLeft;
    this.guidelineUseAgreementRight = guidelineUseAgreementRight;
    this.locationInput = locationInput;
    this.locationLabel = locationLabel;
    this.nameInput = nameInput;
    this.nameInputLayout = nameInputLayout;
    this.nameLabel = nameLabel;
    this.useAgreementButton = useAgreementButton;
    this.useAgreementLayout = useAgreementLayout;
    this.useAgreementText = useAgreementText;
    this.veteranCrisisHelp = veteranCrisisHelp;
    this.welcomeToVvc = welcomeToVvc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPatientEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root is created without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPatientEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards with addView, so bind sees the same root either
    // way; if attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_patient_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPatientEntryBinding bind(@NonNull View rootView) {
    // Breaks out to report the first missing view id.
    int id;
    missingId: {
      id = R.id.appIcon;
      // Each step assigns id before its lookup, so a break leaves id naming the view that failed.
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.autoCompleteTextView;
      // The generic lookup is cast to the declared type on assignment, so a view of another class
      // with this id throws ClassCastException instead of the missing-view error.
      FuzzyAutoCompleteTextView autoCompleteTextView = ViewBindings.findChildViewById(rootView, id);
      if (autoCompleteTextView == null) {
        break missingId;
      }

      id = R.id.autocomplete_input_layout;
      TextInputLayout autocompleteInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (autocompleteInputLayout == null) {
        break missingId;
      }

      id = R.id.back_button;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.conference;
      TextView conference = ViewBindings.findChildViewById(rootView, id);
      if (conference == null) {
        break missingId;
      }

      id = R.id.connect_button;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.details_layout;
      // Looked up as a plain View because only the nested binding needs its type;
      // PatientEntryLocationDetailsBinding.bind then checks its own children and can throw before
      // any later id here is checked.
      View detailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (detailsLayout == null) {
        break missingId;
      }
      PatientEntryLocationDetailsBinding binding_detailsLayout = PatientEntryLocationDetailsBinding.bind(detailsLayout);

      id = R.id.find_location;
      TextView findLocation = ViewBindings.findChildViewById(rootView, id);
      if (findLocation == null) {
        break missingId;
      }

      id = R.id.guideline_60;
      // A layout without guideline_60 fails here with that resource name, just as a missing button
      // or label would.
      Guideline guideline60 = ViewBindings.findChildViewById(rootView, id);
      if (guideline60 == null) {
        break missingId;
      }

      id = R.id.guideline_left;
      Guideline guidelineLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLeft == null) {
        break missingId;
      }

      id = R.id.guideline_right;
      Guideline guidelineRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineRight == null) {
        break missingId;
      }

      id = R.id.guideline_use_agreement_left;
      Guideline guidelineUseAgreementLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineUseAgreementLeft == null) {
        break missingId;
      }

      id = R.id.guideline_use_agreement_right;
      Guideline guidelineUseAgreementRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineUseAgreementRight == null) {
        break missingId;
      }

      id = R.id.location_input;
      TextInputLayout locationInput = ViewBindings.findChildViewById(rootView, id);
      if (locationInput == null) {
        break missingId;
      }

      id = R.id.location_label;
      TextView locationLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationLabel == null) {
        break missingId;
      }

      id = R.id.name_input;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.name_input_layout;
      TextInputLayout nameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameInputLayout == null) {
        break missingId;
      }

      id = R.id.name_label;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.use_agreement_button;
      Button useAgreementButton = ViewBindings.findChildViewById(rootView, id);
      if (useAgreementButton == null) {
        break missingId;
      }

      id = R.id.use_agreement_layout;
      Flow useAgreementLayout = ViewBindings.findChildViewById(rootView, id);
      if (useAgreementLayout == null) {
        break missingId;
      }

      id = R.id.use_agreement_text;
      TextView useAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (useAgreementText == null) {
        break missingId;
      }

      id = R.id.veteran_crisis_help;
      View veteranCrisisHelp = ViewBindings.findChildViewById(rootView, id);
      if (veteranCrisisHelp == null) {
        break missingId;
      }
      // The same ordering applies: the crisis help block's children are checked before
      // welcome_to_vvc is looked up.
      VeteranCrisisHelpBinding binding_veteranCrisisHelp = VeteranCrisisHelpBinding.bind(veteranCrisisHelp);

      id = R.id.welcome_to_vvc;
      TextView welcomeToVvc = ViewBindings.findChildViewById(rootView, id);
      if (welcomeToVvc == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, with the two nested bindings placed
      // where their views were looked up; the cast requires a ConstraintLayout root.
      return new ActivityPatientEntryBinding((ConstraintLayout) rootView, appIcon, appVersion,
          autoCompleteTextView, autocompleteInputLayout, backButton, conference, connectButton,
          binding_detailsLayout, findLocation, guideline60, guidelineLeft, guidelineRight,
          guidelineUseAgreementLeft, guidelineUseAgreementRight, locationInput, locationLabel,
          nameInput, nameInputLayout, nameLabel, useAgreementButton, useAgreementLayout,
          useAgreementText, binding_veteranCrisisHelp, welcomeToVvc);
    }
    // Reached only through a break; for example, if back_button is absent, id was last set to
    // R.id.back_button, so the message ends with a resource name of the form
    // package:id/back_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
