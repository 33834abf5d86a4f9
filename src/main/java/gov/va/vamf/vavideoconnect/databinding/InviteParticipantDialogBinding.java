/*
 * Holds typed references to every view of the invite_participant_dialog layout. The layout's
 * ConstraintLayout root contains three sets of six views each, named email, phone and sip, plus a
 * close ImageButton, a header, a send AppCompatButton and a spinner FrameLayout. inflate builds
 * the tree and calls bind, which runs twenty-two lookups in a fixed order and stops at the first
 * one that returns null. Only when all succeed does it cast the root and call the constructor, so
 * an instance never has a null field.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

public final class InviteParticipantDialogBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the root to that class, and getRoot returns it
   * with that narrower type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * emailForm starts the email set. It has the same shape as the phone and sip sets: a
   * LinearLayout, a RadioButton, an AutoCompleteTextView with a TextInputLayout, and a
   * TextInputEditText with a TextInputLayout.
   */
  @NonNull
  public final LinearLayout emailForm;

  @NonNull
  public final RadioButton emailRadio;

  /**
   * The role input and its TextInputLayout are looked up under separate ids and stored as separate
   * fields. Both must be present, or bind throws.
   */
  @NonNull
  public final AutoCompleteTextView emailRoleInput;

  @NonNull
  public final TextInputLayout emailRoleInputLayout;

  @NonNull
  public final TextInputEditText emailTextInput;

  @NonNull
  public final TextInputLayout emailTextInputLayout;

  @NonNull
  public final ImageButton inviteParticipantCloseBtn;

  @NonNull
  public final TextView inviteParticipantHeader;

  /**
   * phoneForm starts the phone set, which mirrors the email fields above type for type.
   */
  @NonNull
  public final LinearLayout phoneForm;

  @NonNull
  public final RadioButton phoneRadio;

  @NonNull
  public final AutoCompleteTextView phoneRoleInput;

  @NonNull
  public final TextInputLayout phoneRoleInputLayout;

  @NonNull
  public final TextInputEditText phoneTextInput;

  @NonNull
  public final TextInputLayout phoneTextInputLayout;

  @NonNull
  public final AppCompatButton sendLinkBtn;

  /**
   * sipForm starts the sip set, the third with the same six view types.
   */
  @NonNull
  public final LinearLayout sipForm;

  @NonNull
  public final RadioButton sipRadio;

  @NonNull
  public final AutoCompleteTextView sipRoleInput;

  @NonNull
  public final TextInputLayout sipRoleInputLayout;

  @NonNull
  public final TextInputEditText sipTextInput;

  @NonNull
  public final TextInputLayout sipTextInputLayout;

  /**
   * spinner is typed only as FrameLayout. Like every other field here it is required, so bind
   * throws if the layout lacks it.
   */
  @NonNull
  public final FrameLayout spinner;

  /**
   * Arguments are matched by position, and many neighbours share a type: six TextInputLayouts,
   * three RadioButtons, three AutoCompleteTextViews and three TextInputEditTexts. A swapped pair
   * in the call at the end of bind would still compile, so keep this order and that call in step.
   */
  private InviteParticipantDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout emailForm, @NonNull RadioButton emailRadio,
      @NonNull AutoCompleteTextView emailRoleInput,
      @NonNull TextInputLayout emailRoleInputLayout, @NonNull TextInputEditText emailTextInput,
      @NonNull TextInputLayout emailTextInputLayout,
      @NonNull ImageButton inviteParticipantCloseBtn,
      @NonNull TextView inviteParticipantHeader, @NonNull LinearLayout phoneForm,
      @NonNull RadioButton phoneRadio, @NonNull AutoCompleteTextView phoneRoleInput,
      @NonNull TextInputLayout phoneRoleInputLayout, @NonNull TextInputEditText phoneTextInput,
      @NonNull TextInputLayout phoneTextInputLayout, @NonNull AppCompatButton sendLinkBtn,
      @NonNull LinearLayout sipForm, @NonNull RadioButton sipRadio,
      @NonNull AutoCompleteTextView sipRoleInput, @NonNull TextInputLayout sipRoleInputLayout,
      @NonNull TextInputEditText sipTextInput, @NonNull TextInputLayout sipTextInputLayout,
      @NonNull FrameLayout spinner) {
    this.rootView = rootView;
    this.emailForm = emailForm;
    this.emailRadio = emailRadio;
    this.emailRoleInput = emailRoleInput;
    this.emailRoleInputLayout = emailRoleInputLayout;
    this.emailTextInput = emailTextInput;
    this.emailTextInputLayout = emailTextInputLayout;
    this.inviteParticipantCloseBtn = inviteParticipantCloseBtn;
    this.inviteParticipantHeader = inviteParticipantHeader;
    this.phoneForm = phoneForm;
    this.phoneRadio = phoneRadio;
    this.phoneRoleInput = phoneRoleInput;
    this.phoneRoleInputLayout = phoneRoleInputLayout;
    this.phoneTextInput = phoneTextInput;
    this.phoneTextInputLayout = phoneTextInputLayout;
    this.sendLinkBtn = sendLinkBtn;
    this.sipForm = sipForm;
    this.sipRadio = sipRadio;
    this.sipRoleInput = sipRoleInput;
    this.sipRoleInputLayout = sipRoleInputLayout;
    this.sipTextInput = sipTextInput;
    this.sipTextInputLayout = sipTextInputLayout;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InviteParticipantDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InviteParticipantDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but attaching by hand means parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.invite_participant_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InviteParticipantDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child; a missing one breaks out with its id.
    int id;
    // id is reassigned before each lookup and left as it is on break. The code after the block
    // therefore reports exactly the one id that failed, and never a later one.
    missingId: {
      // Order matters only for error reporting. If emailForm and sipForm are both missing,
      // emailForm is checked first, so its id is the one named.
      id = R.id.emailForm;
      LinearLayout emailForm = ViewBindings.findChildViewById(rootView, id);
      if (emailForm == null) {
        break missingId;
      }

      id = R.id.emailRadio;
      RadioButton emailRadio = ViewBindings.findChildViewById(rootView, id);
      if (emailRadio == null) {
        break missingId;
      }

      // The resource ids mix underscores and camel case (email_roleInput), while the field drops
      // the underscore (emailRoleInput). Search by the id, not the field, when tracing a view back
      // to the layout.
      id = R.id.email_roleInput;
      AutoCompleteTextView emailRoleInput = ViewBindings.findChildViewById(rootView, id);
      if (emailRoleInput == null) {
        break missingId;
      }

      id = R.id.email_roleInputLayout;
      TextInputLayout emailRoleInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailRoleInputLayout == null) {
        break missingId;
      }

      id = R.id.email_textInput;
      TextInputEditText emailTextInput = ViewBindings.findChildViewById(rootView, id);
      if (emailTextInput == null) {
        break missingId;
      }

      id = R.id.email_textInputLayout;
      TextInputLayout emailTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailTextInputLayout == null) {
        break missingId;
      }

      // The declared type of each local sets the cast on the found view. A close view that is not
      // an ImageButton throws ClassCastException here rather than the missing-view error.
      id = R.id.inviteParticipantCloseBtn;
      ImageButton inviteParticipantCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (inviteParticipantCloseBtn == null) {
        break missingId;
      }

      id = R.id.inviteParticipantHeader;
      TextView inviteParticipantHeader = ViewBindings.findChildViewById(rootView, id);
      if (inviteParticipantHeader == null) {
        break missingId;
      }

      id = R.id.phoneForm;
      LinearLayout phoneForm = ViewBindings.findChildViewById(rootView, id);
      if (phoneForm == null) {
        break missingId;
      }

      id = R.id.phoneRadio;
      RadioButton phoneRadio = ViewBindings.findChildViewById(rootView, id);
      if (phoneRadio == null) {
        break missingId;
      }

      id = R.id.phone_roleInput;
      AutoCompleteTextView phoneRoleInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneRoleInput == null) {
        break missingId;
      }

      id = R.id.phone_roleInputLayout;
      TextInputLayout phoneRoleInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneRoleInputLayout == null) {
        break missingId;
      }

      id = R.id.phone_textInput;
      TextInputEditText phoneTextInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneTextInput == null) {
        break missingId;
      }

      id = R.id.phone_textInputLayout;
      TextInputLayout phoneTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneTextInputLayout == null) {
        break missingId;
      }

      // The send button is an AppCompatButton, unlike the ImageButton used for closing, so the two
      // cannot be swapped between ids without changing these types.
      id = R.id.sendLinkBtn;
      AppCompatButton sendLinkBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendLinkBtn == null) {
        break missingId;
      }

      id = R.id.sipForm;
      LinearLayout sipForm = ViewBindings.findChildViewById(rootView, id);
      if (sipForm == null) {
        break missingId;
      }

      id = R.id.sipRadio;
      RadioButton sipRadio = ViewBindings.findChildViewById(rootView, id);
      if (sipRadio == null) {
        break missingId;
      }

      id = R.id.sip_roleInput;
      AutoCompleteTextView sipRoleInput = ViewBindings.findChildViewById(rootView, id);
      if (sipRoleInput == null) {
        break missingId;
      }

      id = R.id.sip_roleInputLayout;
      TextInputLayout sipRoleInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (sipRoleInputLayout == null) {
        break missingId;
      }

      id = R.id.sip_textInput;
      TextInputEditText sipTextInput = ViewBindings.findChildViewById(rootView, id);
      if (sipTextInput == null) {
        break missingId;
      }

      id = R.id.sip_textInputLayout;
      TextInputLayout sipTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (sipTextInputLayout == null) {
        break missingId;
      }

      // spinner is checked last, so a layout missing only spinner still runs all twenty-one
      // earlier lookups before failing.
      id = R.id.spinner;
      FrameLayout spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, after all twenty-two lookups. A root of
      // another class with every child present fails with ClassCastException, not the missing-view
      // message.
      return new InviteParticipantDialogBinding((ConstraintLayout) rootView, emailForm, emailRadio,
          emailRoleInput, emailRoleInputLayout, emailTextInput, emailTextInputLayout,
          inviteParticipantCloseBtn, inviteParticipantHeader, phoneForm, phoneRadio,
          phoneRoleInput, phoneRoleInputLayout, phoneTextInput, phoneTextInputLayout, sendLinkBtn,
          sipForm, sipRadio, sipRoleInput, sipRoleInputLayout, sipTextInput, sipTextInputLayout,
          spinner);
    }
    // getResourceName gives the full package:type/entry name for the failed id, e.g. a name ending
    // in :id/email_roleInput.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
