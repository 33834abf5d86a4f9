/*
 * Binds the e911_result_dialog layout to typed fields: inflate builds the view tree and passes it
 * to bind, which finds a close button and three text views under a LinearLayout root. Callers
 * reach each child through the public fields and the root through getRoot. A missing child makes
 * bind throw at once, so no binding with a null field is ever built.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class E911ResultDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton e911ResultCloseBtn;

  @NonNull
  public final TextView e911ResultInstr;

  @NonNull
  public final TextView e911ResultMessage;

  @NonNull
  public final TextView e911ResultTitle;

  private E911ResultDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton e911ResultCloseBtn, @NonNull TextView e911ResultInstr,
      @NonNull TextView e911ResultMessage, @NonNull TextView e911ResultTitle) {
    this.rootView = rootView;
    this.e911ResultCloseBtn = e911ResultCloseBtn;
    this.e911ResultInstr = e911ResultInstr;
    this.e911ResultMessage = e911ResultMessage;
    this.e911ResultTitle = e911ResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static E911ResultDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static E911ResultDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lets the root's layout attributes become layout params, and attaching is
    // done by hand below; attachToParent true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.e911_result_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static E911ResultDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child view and reports the first one that is missing.
    int id;
    // After a break, id still holds the failed lookup's resource id, so the message names it; e.g.
    // with the close button found but e911_result_instr absent, id ends as R.id.e911_result_instr
    // and the title is never searched.
    missingId: {
      id = R.id.e911_result_close_btn;
      AppCompatButton e911ResultCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (e911ResultCloseBtn == null) {
        break missingId;
      }

      id = R.id.e911_result_instr;
      TextView e911ResultInstr = ViewBindings.findChildViewById(rootView, id);
      if (e911ResultInstr == null) {
        break missingId;
      }

      id = R.id.e911_result_message;
      TextView e911ResultMessage = ViewBindings.findChildViewById(rootView, id);
      if (e911ResultMessage == null) {
        break missingId;
      }

      id = R.id.e911_result_title;
      TextView e911ResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (e911ResultTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new E911ResultDialogBinding((LinearLayout) rootView, e911ResultCloseBtn,
          e911ResultInstr, e911ResultMessage, e911ResultTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
