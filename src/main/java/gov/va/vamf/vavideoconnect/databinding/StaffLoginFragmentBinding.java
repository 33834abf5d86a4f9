/*
 * Wraps the staff_login_fragment layout, whose root is a ScrollView. The inflate overloads create
 * the tree and pass it to bind. bind resolves the required inputs, their TextInputLayout wrappers,
 * the titles, the form container and the buttons in a fixed order, and throws on the first one
 * missing. Two guidelines are looked up without being required, so their fields may be null. The
 * included veteran_crisis_help view is handed to VeteranCrisisHelpBinding.bind, and the resulting
 * nested binding is stored rather than the raw view. That nested bind can throw as well, so a
 * successful result needs both this layout's and the included layout's children.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gov.va.vamf.vavideoconnect.R;

public final class StaffLoginFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button connectBtn;

  /**
   * Null when the inflated layout has no guideline_left. Code using it must check for null first.
   */
  @Nullable
  public final Guideline guidelineLeft;

  /**
   * Null under the same rule as guidelineLeft, independently of it.
   */
  @Nullable
  public final Guideline guidelineRight;

  @NonNull
  public final ImageButton historyVMR;

  /**
   * Each text input and its surrounding TextInputLayout are separate fields. The input holds the
   * text, and the layout is the wrapper around it.
   */
  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout nameInputLayout;

  @NonNull
  public final TextInputEditText pinInput;

  @NonNull
  public final TextInputLayout pinInputLayout;

  @NonNull
  public final TextInputEditText roomInput;

  @NonNull
  public final TextInputLayout roomInputLayout;

  @NonNull
  public final LinearLayout staffLoginForm;

  @NonNull
  public final TextView staffLoginFormTitle;

  @NonNull
  public final TextView staffLoginText;

  @NonNull
  public final TextView staffLoginTitle;

  @NonNull
  public final TextView stafftabTitle;

  /**
   * A nested binding, not a View. The included layout's root is reached through
   * veteranCrisisHelp.getRoot(), and its button through veteranCrisisHelp.crisisLineBtn.
   */
  @NonNull
  public final VeteranCrisisHelpBinding veteranCrisisHelp;

  private StaffLoginFragmentBinding(@NonNull ScrollView rootView, @NonNull Button connectBtn,
      @Nullable Guideline guidelineLeft, @Nullable Guideline guidelineRight,
      @NonNull ImageButton historyVMR, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout nameInputLayout, @NonNull TextInputEditText pinInput,
      @NonNull TextInputLayout pinInputLayout, @NonNull TextInputEditText roomInput,
      @NonNull TextInputLayout roomInputLayout, @NonNull LinearLayout staffLoginForm,
      @NonNull TextView staffLoginFormTitle, @NonNull TextView staffLoginText,
      @NonNull TextView staffLoginTitle, @NonNull TextView stafftabTitle,
      @NonNull VeteranCrisisHelpBinding veteranCrisisHelp) {
    this.rootView = rootView;
    this.connectBtn = connectBtn;
    this.guidelineLeft = guidelineLeft;
    this.guidelineRight = guidelineRight;
    this.historyVMR = historyVMR;
    this.nameInput = nameInput;
    this.nameInputLayout = nameInputLayout;
    this.pinInput = pinInput;
    this.pinInputLayout = pinInputLayout;
    this.roomInput = roomInput;
    this.roomInputLayout = roomInputLayout;
    this.staffLoginForm = staffLoginForm;
    this.staffLoginFormTitle = staffLoginFormTitle;
    this.staffLoginText = staffLoginText;
    this.staffLoginTitle = staffLoginTitle;
    this.stafftabTitle = stafftabTitle;
    this.veteranCrisisHelp = veteranCrisisHelp;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static StaffLoginFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StaffLoginFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for LayoutParams, and attachment happens only through addView below.
    // That call needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.staff_login_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StaffLoginFragmentBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its id in 'id' for the error message.
    int id;
    // Every required lookup that returns null breaks to the throw after this block. Only a
    // complete tree reaches the constructor call.
    missingId: {
      id = R.id.connect_btn;
      Button connectBtn = ViewBindings.findChildViewById(rootView, id);
      if (connectBtn == null) {
        break missingId;
      }

      // The guidelines are optional and may be absent in some layout variants.
      Guideline guidelineLeft = ViewBindings.findChildViewById(rootView, R.id.guideline_left);

      // Neither guideline lookup assigns 'id' or breaks, so a null result passes straight into the
      // constructor and has no effect on which id a later failure reports.
      Guideline guidelineRight = ViewBindings.findChildViewById(rootView, R.id.guideline_right);

      id = R.id.historyVMR;
      ImageButton historyVMR = ViewBindings.findChildViewById(rootView, id);
      if (historyVMR == null) {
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

      id = R.id.pin_input;
      TextInputEditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      id = R.id.pin_input_layout;
      TextInputLayout pinInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (pinInputLayout == null) {
        break missingId;
      }

      id = R.id.room_input;
      TextInputEditText roomInput = ViewBindings.findChildViewById(rootView, id);
      if (roomInput == null) {
        break missingId;
      }

      id = R.id.room_input_layout;
      TextInputLayout roomInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (roomInputLayout == null) {
        break missingId;
      }

      id = R.id.staff_login_form;
      LinearLayout staffLoginForm = ViewBindings.findChildViewById(rootView, id);
      if (staffLoginForm == null) {
        break missingId;
      }

      id = R.id.staff_login_form_title;
      TextView staffLoginFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (staffLoginFormTitle == null) {
        break missingId;
      }

      id = R.id.staff_login_text;
      TextView staffLoginText = ViewBindings.findChildViewById(rootView, id);
      if (staffLoginText == null) {
        break missingId;
      }

      id = R.id.staff_login_title;
      TextView staffLoginTitle = ViewBindings.findChildViewById(rootView, id);
      if (staffLoginTitle == null) {
        break missingId;
      }

      id = R.id.stafftab_title;
      TextView stafftabTitle = ViewBindings.findChildViewById(rootView, id);
      if (stafftabTitle == null) {
        break missingId;
      }

      id = R.id.veteran_crisis_help;
      // Found as a plain View because the included layout is bound separately. The null check here
      // only confirms the include itself is present.
      View veteranCrisisHelp = ViewBindings.findChildViewById(rootView, id);
      if (veteranCrisisHelp == null) {
        break missingId;
      }
      // The nested bind casts this view to LinearLayout and requires crisisLineBtn inside it. If
      // that button is absent, the exception comes from VeteranCrisisHelpBinding and names
      // crisisLineBtn, not veteran_crisis_help.
      VeteranCrisisHelpBinding binding_veteranCrisisHelp = VeteranCrisisHelpBinding.bind(veteranCrisisHelp);

      // Casting the root to ScrollView means a tree whose root is any other type throws
      // ClassCastException here, after all lookups have passed.
      return new StaffLoginFragmentBinding((ScrollView) rootView, connectBtn, guidelineLeft,
          guidelineRight, historyVMR, nameInput, nameInputLayout, pinInput, pinInputLayout,
          roomInput, roomInputLayout, staffLoginForm, staffLoginFormTitle, staffLoginText,
          staffLoginTitle, stafftabTitle, binding_veteranCrisisHelp);
    }
    // For example, if every view up to pin_input_layout is found but room_input is not, 'id' holds
    // R.id.room_input and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
