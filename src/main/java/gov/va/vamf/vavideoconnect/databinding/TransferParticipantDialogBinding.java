/*
 * Wraps the transfer_participant_dialog layout, whose root is a LinearLayout with ten required
 * children: two buttons, a title, a required-field text view and three input fields, each paired
 * with its TextInputLayout. The inflate overloads build the tree and call bind. bind checks the
 * children in a fixed order and either builds the binding or throws a NullPointerException naming
 * the first missing id. The role field is an AutoCompleteTextView, while the pin and room fields
 * are TextInputEditText.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gov.va.vamf.vavideoconnect.R;

public final class TransferParticipantDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancelBtn;

  @NonNull
  public final TextInputEditText pinInput;

  @NonNull
  public final TextInputLayout pinInputLayout;

  /**
   * Typed as AutoCompleteTextView rather than TextInputEditText like the other inputs, so code
   * using it has the AutoCompleteTextView methods without a cast.
   */
  @NonNull
  public final AutoCompleteTextView roleInput;

  /**
   * Wrapper around roleInput. It is looked up as its own required view, separate from the input it
   * contains.
   */
  @NonNull
  public final TextInputLayout roleInputLayout;

  @NonNull
  public final TextInputEditText roomInput;

  @NonNull
  public final TextInputLayout roomInputLayout;

  @NonNull
  public final TextView title;

  @NonNull
  public final AppCompatButton transferBtn;

  @NonNull
  public final TextView transferRequiredFieldInd;

  private TransferParticipantDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton cancelBtn, @NonNull TextInputEditText pinInput,
      @NonNull TextInputLayout pinInputLayout, @NonNull AutoCompleteTextView roleInput,
      @NonNull TextInputLayout roleInputLayout, @NonNull TextInputEditText roomInput,
      @NonNull TextInputLayout roomInputLayout, @NonNull TextView title,
      @NonNull AppCompatButton transferBtn, @NonNull TextView transferRequiredFieldInd) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.pinInput = pinInput;
    this.pinInputLayout = pinInputLayout;
    this.roleInput = roleInput;
    this.roleInputLayout = roleInputLayout;
    this.roomInput = roomInput;
    this.roomInputLayout = roomInputLayout;
    this.title = title;
    this.transferBtn = transferBtn;
    this.transferRequiredFieldInd = transferRequiredFieldInd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferParticipantDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching. The caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransferParticipantDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses the parent only for LayoutParams, then attaches explicitly. A null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.transfer_participant_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransferParticipantDialogBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its id in 'id' for the error message.
    int id;
    // A break from any check below skips the return and reaches the throw. The order of checks
    // sets which id is reported first.
    missingId: {
      id = R.id.cancelBtn;
      AppCompatButton cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      // pin_input also appears in the staff login layout. The lookup is confined to this rootView,
      // so the other layout's view is never returned here.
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

      id = R.id.role_input;
      AutoCompleteTextView roleInput = ViewBindings.findChildViewById(rootView, id);
      if (roleInput == null) {
        break missingId;
      }

      id = R.id.role_input_layout;
      TextInputLayout roleInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (roleInputLayout == null) {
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.transferBtn;
      AppCompatButton transferBtn = ViewBindings.findChildViewById(rootView, id);
      if (transferBtn == null) {
        break missingId;
      }

      id = R.id.transfer_required_field_ind;
      TextView transferRequiredFieldInd = ViewBindings.findChildViewById(rootView, id);
      if (transferRequiredFieldInd == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of another type throws ClassCastException even
      // when every child was found.
      return new TransferParticipantDialogBinding((LinearLayout) rootView, cancelBtn, pinInput,
          pinInputLayout, roleInput, roleInputLayout, roomInput, roomInputLayout, title, transferBtn,
          transferRequiredFieldInd);
    }
    // For example, with cancelBtn and both pin views present but role_input missing, 'id' holds
    // R.id.role_input, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
