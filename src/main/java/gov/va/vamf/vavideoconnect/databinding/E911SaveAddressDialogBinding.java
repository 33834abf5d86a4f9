/*
 * Binds the e911_save_address_dialog layout to typed fields for two buttons and two text views
 * under a LinearLayout root. inflate builds the tree without attaching it, optionally adds it to
 * the given parent, then hands it to bind. bind resolves every child before building the object,
 * so callers get either a fully filled binding or an exception.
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

public final class E911SaveAddressDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton e911AddressDialogLeftBtn;

  @NonNull
  public final TextView e911AddressDialogMessage;

  @NonNull
  public final AppCompatButton e911AddressDialogRightBtn;

  @NonNull
  public final TextView e911AddressDialogTitle;

  private E911SaveAddressDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton e911AddressDialogLeftBtn,
      @NonNull TextView e911AddressDialogMessage,
      @NonNull AppCompatButton e911AddressDialogRightBtn,
      @NonNull TextView e911AddressDialogTitle) {
    this.rootView = rootView;
    this.e911AddressDialogLeftBtn = e911AddressDialogLeftBtn;
    this.e911AddressDialogMessage = e911AddressDialogMessage;
    this.e911AddressDialogRightBtn = e911AddressDialogRightBtn;
    this.e911AddressDialogTitle = e911AddressDialogTitle;
  }

  /**
   * Declared as LinearLayout rather than View, so callers get the root's own type without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static E911SaveAddressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_ attributes are not turned into layout params, so the
    // root has none until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static E911SaveAddressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot true would return the parent instead of the root, so the root is
    // inflated unattached and addView attaches it; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.e911_save_address_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static E911SaveAddressDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child view and reports the first one that is missing.
    int id;
    // Lookups run left button, message, right button, title, and the first null leaves id on that
    // view's resource id; e.g. if only e911_address_dialog_right_btn is absent, the left button
    // and message are found and the title is never looked up.
    missingId: {
      id = R.id.e911_address_dialog_left_btn;
      // findChildViewById searches below rootView, not rootView itself, and its result is cast to
      // the declared type here, so a view with this id of another class throws ClassCastException.
      AppCompatButton e911AddressDialogLeftBtn = ViewBindings.findChildViewById(rootView, id);
      if (e911AddressDialogLeftBtn == null) {
        break missingId;
      }

      id = R.id.e911_address_dialog_message;
      TextView e911AddressDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (e911AddressDialogMessage == null) {
        break missingId;
      }

      id = R.id.e911_address_dialog_right_btn;
      AppCompatButton e911AddressDialogRightBtn = ViewBindings.findChildViewById(rootView, id);
      if (e911AddressDialogRightBtn == null) {
        break missingId;
      }

      id = R.id.e911_address_dialog_title;
      TextView e911AddressDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (e911AddressDialogTitle == null) {
        break missingId;
      }

      return new E911SaveAddressDialogBinding((LinearLayout) rootView, e911AddressDialogLeftBtn,
          e911AddressDialogMessage, e911AddressDialogRightBtn, e911AddressDialogTitle);
    }
    // getResourceName gives the id's package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
