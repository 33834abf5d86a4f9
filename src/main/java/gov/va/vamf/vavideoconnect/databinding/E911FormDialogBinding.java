/*
 * Wraps the views of the e911_form_dialog layout so callers reach each widget through a typed
 * final field instead of repeated ID lookups. Callers start from one of the inflate overloads,
 * which inflate the layout and pass its root to bind, or they call bind directly on a view already
 * inflated from that layout. bind looks up every required child by ID in a fixed order. Only when
 * all of them are found does it pass them to the private constructor, so a built instance never
 * holds a null view. If any ID is absent, bind stops at the first miss and throws a
 * NullPointerException that names that resource.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gov.va.vamf.vavideoconnect.R;
import gov.va.vamf.vavideoconnect.utils.FuzzyAutoCompleteTextView;

/**
 * Holds one reference per bound view plus the root. Every field is final and set once in the
 * constructor, so an instance reflects the view tree as it was at bind time and does not follow
 * views added or replaced later.
 */
public final class E911FormDialogBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, typed as RelativeLayout. bind casts the view it
   * receives to that type, so a root of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The only field whose view class comes from this program rather than from the platform or a
   * library. bind assigns the lookup straight into this type, so the layout must declare that
   * class for this ID.
   */
  @NonNull
  public final FuzzyAutoCompleteTextView autoCompleteTextView;

  @NonNull
  public final TextInputLayout autocompleteInputLayout;

  @NonNull
  public final TextInputEditText e911AddDetailInput;

  @NonNull
  public final TextInputLayout e911AddDetailInputLayout;

  @NonNull
  public final TextInputEditText e911CallbackNumInput;

  @NonNull
  public final TextInputLayout e911CallbackNumInputLayout;

  @NonNull
  public final TextInputEditText e911CityInput;

  @NonNull
  public final TextInputLayout e911CityInputLayout;

  @NonNull
  public final ImageView e911CloseButton;

  @NonNull
  public final ScrollView e911Content;

  /**
   * e911DashedLine, e911FormFiller and e911SolidLine are bound as plain View, so only base View
   * members are available on them without a cast.
   */
  @NonNull
  public final View e911DashedLine;

  @NonNull
  public final AppCompatButton e911DismissBtn;

  @NonNull
  public final TextView e911EmergencyHelp;

  @NonNull
  public final TextView e911EmergencyHelpBullets;

  @NonNull
  public final TextView e911EmergencyInstruction;

  @NonNull
  public final TextView e911EmergencyWarning;

  @NonNull
  public final View e911FormFiller;

  /**
   * The four Guideline fields are looked up and required like every other view, so removing one
   * from the layout makes bind throw even if no caller reads the field.
   */
  @NonNull
  public final Guideline e911Guideline60;

  @NonNull
  public final Guideline e911GuidelineLeft;

  @NonNull
  public final Guideline e911GuidelineRight;

  @NonNull
  public final Guideline e911GuidelineTop;

  @NonNull
  public final FrameLayout e911InProgress;

  @NonNull
  public final TextView e911InformationTitle;

  @NonNull
  public final TextView e911Instruction;

  @NonNull
  public final AutoCompleteTextView e911LocInput;

  @NonNull
  public final TextInputLayout e911LocInputLayout;

  @NonNull
  public final AutoCompleteTextView e911ParticipantInput;

  @NonNull
  public final TextInputLayout e911ParticipantInputLayout;

  /**
   * This field, e911DismissBtn and e911RequestEmergencyNumBtn share the AppCompatButton type, so
   * only the order of constructor arguments keeps them apart.
   */
  @NonNull
  public final AppCompatButton e911PreValidateAddrBtn;

  @NonNull
  public final CircularProgressIndicator e911ProgressIndicator;

  @NonNull
  public final AppCompatButton e911RequestEmergencyNumBtn;

  @NonNull
  public final TextView e911RequiredFieldInd;

  @NonNull
  public final View e911SolidLine;

  @NonNull
  public final AutoCompleteTextView e911StateInput;

  @NonNull
  public final TextInputLayout e911StateInputLayout;

  @NonNull
  public final TextView e911StopSection;

  @NonNull
  public final TextInputEditText e911StrtNameInput;

  @NonNull
  public final TextInputLayout e911StrtNameInputLayout;

  @NonNull
  public final TextInputEditText e911StrtNumInput;

  @NonNull
  public final TextInputLayout e911StrtNumInputLayout;

  @NonNull
  public final TextView e911Title;

  @NonNull
  public final ImageView e911WarningIconLeft;

  @NonNull
  public final ImageView e911WarningIconRight;

  @NonNull
  public final LinearLayout e911WarningSection;

  @NonNull
  public final TextInputEditText e911ZipcodeInput;

  @NonNull
  public final TextInputLayout e911ZipcodeInputLayout;

  @NonNull
  public final TextView findLocation;

  /**
   * Private, so instances come only from bind, which guarantees every argument is non-null.
   * Parameters arrive in the same order as the fields and as the lookups in bind. Many share a
   * type, such as TextInputLayout, TextView or View, so a swapped argument would still compile and
   * bind the wrong widget to a field.
   */
  private E911FormDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull FuzzyAutoCompleteTextView autoCompleteTextView,
      @NonNull TextInputLayout autocompleteInputLayout,
      @NonNull TextInputEditText e911AddDetailInput,
      @NonNull TextInputLayout e911AddDetailInputLayout,
      @NonNull TextInputEditText e911CallbackNumInput,
      @NonNull TextInputLayout e911CallbackNumInputLayout,
      @NonNull TextInputEditText e911CityInput, @NonNull TextInputLayout e911CityInputLayout,
      @NonNull ImageView e911CloseButton, @NonNull ScrollView e911Content,
      @NonNull View e911DashedLine, @NonNull AppCompatButton e911DismissBtn,
      @NonNull TextView e911EmergencyHelp, @NonNull TextView e911EmergencyHelpBullets,
      @NonNull TextView e911EmergencyInstruction, @NonNull TextView e911EmergencyWarning,
      @NonNull View e911FormFiller, @NonNull Guideline e911Guideline60,
      @NonNull Guideline e911GuidelineLeft, @NonNull Guideline e911GuidelineRight,
      @NonNull Guideline e911GuidelineTop, @NonNull FrameLayout e911InProgress,
      @NonNull TextView e911InformationTitle, @NonNull TextView e911Instruction,
      @NonNull AutoCompleteTextView e911LocInput, @NonNull TextInputLayout e911LocInputLayout,
      @NonNull AutoCompleteTextView e911ParticipantInput,
      @NonNull TextInputLayout e911ParticipantInputLayout,
      @NonNull AppCompatButton e911PreValidateAddrBtn,
      @NonNull CircularProgressIndicator e911ProgressIndicator,
      @NonNull AppCompatButton e911RequestEmergencyNumBtn, @NonNull TextView e911RequiredFieldInd,
      @NonNull View e911SolidLine, @NonNull AutoCompleteTextView e911StateInput,
      @NonNull TextInputLayout e911StateInputLayout, @NonNull TextView e911StopSection,
      @NonNull TextInputEditText e911StrtNameInput,
      @NonNull TextInputLayout e911StrtNameInputLayout,
      @NonNull TextInputEditText e911StrtNumInput,
      @NonNull TextInputLayout e911StrtNumInputLayout, @NonNull TextView e911Title,
      @NonNull ImageView e911WarningIconLeft, @NonNull ImageView e911WarningIconRight,
      @NonNull LinearLayout e911WarningSection, @NonNull TextInputEditText e911ZipcodeInput,
      @NonNull TextInputLayout e911ZipcodeInputLayout, @NonNull TextView findLocation) {
    // Plain assignments with no checks. The non-null guarantee comes entirely from bind, the only
    // caller.
    this.rootView = rootView;
    this.autoCompleteTextView = autoCompleteTextView;
    this.autocompleteInputLayout = autocompleteInputLayout;
    this.e911AddDetailInput = e911AddDetailInput;
    this.e911AddDetailInputLayout = e911AddDetailInputLayout;
    this.e911CallbackNumInput = e911CallbackNumInput;
    this.e911CallbackNumInputLayout = e911CallbackNumInputLayout;
    this.e911CityInput = e911CityInput;
    this.e911CityInputLayout = e911CityInputLayout;
    this.e911CloseButton = e911CloseButton;
    this.e911Content = e911Content;
    this.e911DashedLine = e911DashedLine;
    this.e911DismissBtn = e911DismissBtn;
    this.e911EmergencyHelp = e911EmergencyHelp;
    this.e911EmergencyHelpBullets = e911EmergencyHelpBullets;
    this.e911EmergencyInstruction = e911EmergencyInstruction;
    this.e911EmergencyWarning = e911EmergencyWarning;
    this.e911FormFiller = e911FormFiller;
    this.e911Guideline60 = e911Guideline60;
    this.e911GuidelineLeft = e911GuidelineLeft;
    this.e911GuidelineRight = e911GuidelineRight;
    this.e911GuidelineTop = e911GuidelineTop;
    this.e911InProgress = e911InProgress;
    this.e911InformationTitle = e911InformationTitle;
    this.e911Instruction = e911Instruction;
    this.e911LocInput = e911LocInput;
    this.e911LocInputLayout = e911LocInputLayout;
    this.e911ParticipantInput = e911ParticipantInput;
    this.e911ParticipantInputLayout = e911ParticipantInputLayout;
    this.e911PreValidateAddrBtn = e911PreValidateAddrBtn;
    this.e911ProgressIndicator = e911ProgressIndicator;
    this.e911RequestEmergencyNumBtn = e911RequestEmergencyNumBtn;
    this.e911RequiredFieldInd = e911RequiredFieldInd;
    this.e911SolidLine = e911SolidLine;
    this.e911StateInput = e911StateInput;
    this.e911StateInputLayout = e911StateInputLayout;
    this.e911StopSection = e911StopSection;
    this.e911StrtNameInput = e911StrtNameInput;
    this.e911StrtNameInputLayout = e911StrtNameInputLayout;
    this.e911StrtNumInput = e911StrtNumInput;
    this.e911StrtNumInputLayout = e911StrtNumInputLayout;
    this.e911Title = e911Title;
    this.e911WarningIconLeft = e911WarningIconLeft;
    this.e911WarningIconRight = e911WarningIconRight;
    this.e911WarningSection = e911WarningSection;
    this.e911ZipcodeInput = e911ZipcodeInput;
    this.e911ZipcodeInputLayout = e911ZipcodeInputLayout;
    this.findLocation = findLocation;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same root object bind received, already cast to RelativeLayout; no view is
    // created or looked up on each call.
    return rootView;
  }

  @NonNull
  public static E911FormDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is inflated without parent layout parameters and
    // stays detached until the caller attaches it somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the method calls addView on it.
   */
  @NonNull
  public static E911FormDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with the given parent but always with attachToParent false. The parent then only
    // supplies layout parameters for the root, and inflate returns the root itself rather than the
    // parent. Attaching is done explicitly below, which keeps the value passed to bind equal to
    // the layout's own root in both cases.
    View root = inflater.inflate(R.layout.e911_form_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only after the root has already been
    // added to the parent.
    return bind(root);
  }

  /**
   * Accepts a view already inflated from e911_form_dialog and performs no inflation itself. It
   * does not check which layout the view came from, only that each required ID is found below it
   * and that the root is a RelativeLayout.
   */
  @NonNull
  public static E911FormDialogBinding bind(@NonNull View rootView) {
    // Set to each ID just before its lookup, so when a lookup fails it still holds the failing ID
    // for the code after the block to report.
    int id;
    // Labeled block used as a single failure exit. Each break missingId skips the constructor call
    // and lands on the throw after the block, and the block itself can end only through its
    // return.
    missingId: {
      id = R.id.autoCompleteTextView;
      // ViewBindings.findChildViewById searches the views under rootView for the ID and returns
      // null if none matches. The result is assigned straight into the declared type, so a view of
      // another class under that ID fails with a ClassCastException rather than reaching the null
      // check.
      FuzzyAutoCompleteTextView autoCompleteTextView = ViewBindings.findChildViewById(rootView, id);
      // The first null ends the search and later views are not looked up, so only one missing ID
      // is reported even when several are absent.
      if (autoCompleteTextView == null) {
        break missingId;
      }

      // Lookups run in the same order as the constructor's parameters. Adding a view therefore
      // means adding a field, a constructor parameter, a lookup in this block and an argument in
      // the constructor call below, all at matching positions.
      id = R.id.autocomplete_input_layout;
      TextInputLayout autocompleteInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (autocompleteInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_add_detail_input;
      TextInputEditText e911AddDetailInput = ViewBindings.findChildViewById(rootView, id);
      if (e911AddDetailInput == null) {
        break missingId;
      }

      id = R.id.e911_add_detail_input_layout;
      TextInputLayout e911AddDetailInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911AddDetailInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_callback_num_input;
      TextInputEditText e911CallbackNumInput = ViewBindings.findChildViewById(rootView, id);
      if (e911CallbackNumInput == null) {
        break missingId;
      }

      id = R.id.e911_callback_num_input_layout;
      TextInputLayout e911CallbackNumInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911CallbackNumInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_city_input;
      TextInputEditText e911CityInput = ViewBindings.findChildViewById(rootView, id);
      if (e911CityInput == null) {
        break missingId;
      }

      id = R.id.e911_city_input_layout;
      TextInputLayout e911CityInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911CityInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_close_button;
      ImageView e911CloseButton = ViewBindings.findChildViewById(rootView, id);
      if (e911CloseButton == null) {
        break missingId;
      }

      id = R.id.e911_content;
      ScrollView e911Content = ViewBindings.findChildViewById(rootView, id);
      if (e911Content == null) {
        break missingId;
      }

      id = R.id.e911_dashed_line;
      View e911DashedLine = ViewBindings.findChildViewById(rootView, id);
      if (e911DashedLine == null) {
        break missingId;
      }

      id = R.id.e911_dismiss_btn;
      AppCompatButton e911DismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (e911DismissBtn == null) {
        break missingId;
      }

      id = R.id.e911_emergency_help;
      TextView e911EmergencyHelp = ViewBindings.findChildViewById(rootView, id);
      if (e911EmergencyHelp == null) {
        break missingId;
      }

      id = R.id.e911_emergency_help_bullets;
      TextView e911EmergencyHelpBullets = ViewBindings.findChildViewById(rootView, id);
      if (e911EmergencyHelpBullets == null) {
        break missingId;
      }

      id = R.id.e911_emergency_instruction;
      TextView e911EmergencyInstruction = ViewBindings.findChildViewById(rootView, id);
      if (e911EmergencyInstruction == null) {
        break missingId;
      }

      id = R.id.e911_emergency_warning;
      TextView e911EmergencyWarning = ViewBindings.findChildViewById(rootView, id);
      if (e911EmergencyWarning == null) {
        break missingId;
      }

      id = R.id.e911_form_filler;
      View e911FormFiller = ViewBindings.findChildViewById(rootView, id);
      if (e911FormFiller == null) {
        break missingId;
      }

      id = R.id.e911_guideline_60;
      Guideline e911Guideline60 = ViewBindings.findChildViewById(rootView, id);
      if (e911Guideline60 == null) {
        break missingId;
      }

      id = R.id.e911_guideline_left;
      Guideline e911GuidelineLeft = ViewBindings.findChildViewById(rootView, id);
      if (e911GuidelineLeft == null) {
        break missingId;
      }

      id = R.id.e911_guideline_right;
      Guideline e911GuidelineRight = ViewBindings.findChildViewById(rootView, id);
      if (e911GuidelineRight == null) {
        break missingId;
      }

      id = R.id.e911_guideline_top;
      Guideline e911GuidelineTop = ViewBindings.findChildViewById(rootView, id);
      if (e911GuidelineTop == null) {
        break missingId;
      }

      id = R.id.e911_in_progress;
      FrameLayout e911InProgress = ViewBindings.findChildViewById(rootView, id);
      if (e911InProgress == null) {
        break missingId;
      }

      id = R.id.e911_information_title;
      TextView e911InformationTitle = ViewBindings.findChildViewById(rootView, id);
      if (e911InformationTitle == null) {
        break missingId;
      }

      id = R.id.e911_instruction;
      TextView e911Instruction = ViewBindings.findChildViewById(rootView, id);
      if (e911Instruction == null) {
        break missingId;
      }

      id = R.id.e911_loc_input;
      AutoCompleteTextView e911LocInput = ViewBindings.findChildViewById(rootView, id);
      if (e911LocInput == null) {
        break missingId;
      }

      id = R.id.e911_loc_input_layout;
      TextInputLayout e911LocInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911LocInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_participant_input;
      AutoCompleteTextView e911ParticipantInput = ViewBindings.findChildViewById(rootView, id);
      if (e911ParticipantInput == null) {
        break missingId;
      }

      id = R.id.e911_participant_input_layout;
      TextInputLayout e911ParticipantInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911ParticipantInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_pre_validate_addr_btn;
      AppCompatButton e911PreValidateAddrBtn = ViewBindings.findChildViewById(rootView, id);
      if (e911PreValidateAddrBtn == null) {
        break missingId;
      }

      id = R.id.e911_progress_indicator;
      CircularProgressIndicator e911ProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (e911ProgressIndicator == null) {
        break missingId;
      }

      id = R.id.e911_request_emergency_num_btn;
      AppCompatButton e911RequestEmergencyNumBtn = ViewBindings.findChildViewById(rootView, id);
      if (e911RequestEmergencyNumBtn == null) {
        break missingId;
      }

      id = R.id.e911_required_field_ind;
      TextView e911RequiredFieldInd = ViewBindings.findChildViewById(rootView, id);
      if (e911RequiredFieldInd == null) {
        break missingId;
      }

      id = R.id.e911_solid_line;
      View e911SolidLine = ViewBindings.findChildViewById(rootView, id);
      if (e911SolidLine == null) {
        break missingId;
      }

      id = R.id.e911_state_input;
      AutoCompleteTextView e911StateInput = ViewBindings.findChildViewById(rootView, id);
      if (e911StateInput == null) {
        break missingId;
      }

      id = R.id.e911_state_input_layout;
      TextInputLayout e911StateInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911StateInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_stop_section;
      TextView e911StopSection = ViewBindings.findChildViewById(rootView, id);
      if (e911StopSection == null) {
        break missingId;
      }

      id = R.id.e911_strt_name_input;
      TextInputEditText e911StrtNameInput = ViewBindings.findChildViewById(rootView, id);
      if (e911StrtNameInput == null) {
        break missingId;
      }

      id = R.id.e911_strt_name_input_layout;
      TextInputLayout e911StrtNameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911StrtNameInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_strt_num_input;
      TextInputEditText e911StrtNumInput = ViewBindings.findChildViewById(rootView, id);
      if (e911StrtNumInput == null) {
        break missingId;
      }

      id = R.id.e911_strt_num_input_layout;
      TextInputLayout e911StrtNumInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911StrtNumInputLayout == null) {
        break missingId;
      }

      id = R.id.e911_title;
      TextView e911Title = ViewBindings.findChildViewById(rootView, id);
      if (e911Title == null) {
        break missingId;
      }

      id = R.id.e911_warning_icon_left;
      ImageView e911WarningIconLeft = ViewBindings.findChildViewById(rootView, id);
      if (e911WarningIconLeft == null) {
        break missingId;
      }

      id = R.id.e911_warning_icon_right;
      ImageView e911WarningIconRight = ViewBindings.findChildViewById(rootView, id);
      if (e911WarningIconRight == null) {
        break missingId;
      }

      id = R.id.e911_warning_section;
      LinearLayout e911WarningSection = ViewBindings.findChildViewById(rootView, id);
      if (e911WarningSection == null) {
        break missingId;
      }

      id = R.id.e911_zipcode_input;
      TextInputEditText e911ZipcodeInput = ViewBindings.findChildViewById(rootView, id);
      if (e911ZipcodeInput == null) {
        break missingId;
      }

      id = R.id.e911_zipcode_input_layout;
      TextInputLayout e911ZipcodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (e911ZipcodeInputLayout == null) {
        break missingId;
      }

      // Last lookup; getting past it means every required view was found.
      id = R.id.find_location;
      TextView findLocation = ViewBindings.findChildViewById(rootView, id);
      if (findLocation == null) {
        break missingId;
      }

      // The cast to RelativeLayout happens only here, after every lookup has succeeded. A root of
      // the wrong type that contains all the IDs therefore fails with a ClassCastException instead
      // of the NullPointerException below.
      return new E911FormDialogBinding((RelativeLayout) rootView, autoCompleteTextView,
          autocompleteInputLayout, e911AddDetailInput, e911AddDetailInputLayout,
          e911CallbackNumInput, e911CallbackNumInputLayout, e911CityInput, e911CityInputLayout,
          e911CloseButton, e911Content, e911DashedLine, e911DismissBtn, e911EmergencyHelp,
          e911EmergencyHelpBullets, e911EmergencyInstruction, e911EmergencyWarning, e911FormFiller,
          e911Guideline60, e911GuidelineLeft, e911GuidelineRight, e911GuidelineTop, e911InProgress,
          e911InformationTitle, e911Instruction, e911LocInput, e911LocInputLayout,
          e911ParticipantInput, e911ParticipantInputLayout, e911PreValidateAddrBtn,
          e911ProgressIndicator, e911RequestEmergencyNumBtn, e911RequiredFieldInd, e911SolidLine,
          e911StateInput, e911StateInputLayout, e911StopSection, e911StrtNameInput,
          e911StrtNameInputLayout, e911StrtNumInput, e911StrtNumInputLayout, e911Title,
          e911WarningIconLeft, e911WarningIconRight, e911WarningSection, e911ZipcodeInput,
          e911ZipcodeInputLayout, findLocation);
    }
    // Reached only through a break, with id holding the first ID in lookup order that was not
    // found. For example, if the layout has e911_city_input but lacks e911_city_input_layout, the
    // lookups through e911_city_input succeed. id is then set to R.id.e911_city_input_layout, that
    // lookup returns null, and the resource name of that ID goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so callers cannot catch a narrower type for this case. The
    // message carries the full resource name from getResourceName, in Android's package:type/entry
    // form.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
