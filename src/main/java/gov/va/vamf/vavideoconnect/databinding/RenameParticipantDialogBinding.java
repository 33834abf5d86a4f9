/*
 * Binds the layout for a rename-participant dialog and exposes its views as typed fields: a name
 * input and its container, a required-field label, cancel and save buttons, a spacer and a title.
 * Both inflate overloads end in bind. bind looks up each view by ID and throws if any is missing,
 * so a returned binding always holds every view.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gov.va.vamf.vavideoconnect.R;

public final class RenameParticipantDialogBinding implements ViewBinding {
  /**
   * Hidden behind getRoot, which returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton cancelBtn;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout nameInputLayout;

  @NonNull
  public final TextView renameRequiredFieldInd;

  @NonNull
  public final AppCompatButton saveBtn;

  @NonNull
  public final View spacer;

  @NonNull
  public final TextView title;

  /**
   * Private, so only bind creates instances, after every lookup has succeeded.
   */
  private RenameParticipantDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton cancelBtn, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout nameInputLayout, @NonNull TextView renameRequiredFieldInd,
      @NonNull AppCompatButton saveBtn, @NonNull View spacer, @NonNull TextView title) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.nameInput = nameInput;
    this.nameInputLayout = nameInputLayout;
    this.renameRequiredFieldInd = renameRequiredFieldInd;
    this.saveBtn = saveBtn;
    this.spacer = spacer;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RenameParticipantDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RenameParticipantDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent only shapes the layout parameters, and
    // attaching happens explicitly on the next lines.
    View root = inflater.inflate(R.layout.rename_participant_dialog, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RenameParticipantDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID kept for the error message.
    int id;
    // Any failed lookup breaks out of this block. The error after the block then uses the ID that
    // was stored just before that lookup.
    missingId: {
      // Checks run in this fixed order, so when several IDs are absent the message names the first
      // one, for example cancelBtn before saveBtn.
      id = R.id.cancelBtn;
      AppCompatButton cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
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

      id = R.id.rename_required_field_ind;
      TextView renameRequiredFieldInd = ViewBindings.findChildViewById(rootView, id);
      if (renameRequiredFieldInd == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      AppCompatButton saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.spacer;
      // Typed only as View, so any widget with this ID passes the lookup.
      View spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Casting the root to ConstraintLayout happens after all seven lookups. A root of another
      // type throws ClassCastException at this point.
      return new RenameParticipantDialogBinding((ConstraintLayout) rootView, cancelBtn, nameInput,
          nameInputLayout, renameRequiredFieldInd, saveBtn, spacer, title);
    }
    // getResourceName gives the package:type/entry form of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
