/*
 * Binds the admit_all_item layout, a ConstraintLayout root holding one button and one text view,
 * to typed fields. The inflate overloads build the tree and bind checks both children, returning
 * an instance only when both are found.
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

import gov.va.vamf.vavideoconnect.R;

public final class AdmitAllItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton admitAllBtn;

  @NonNull
  public final TextView admitAllInfo;

  private AdmitAllItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton admitAllBtn, @NonNull TextView admitAllInfo) {
    this.rootView = rootView;
    this.admitAllBtn = admitAllBtn;
    this.admitAllInfo = admitAllInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdmitAllItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdmitAllItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and attaches with addView only when asked, so parent must be
    // non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.admit_all_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdmitAllItemBinding bind(@NonNull View rootView) {
    // Breaks out to report the first missing view id.
    int id;
    missingId: {
      id = R.id.admitAllBtn;
      AppCompatButton admitAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (admitAllBtn == null) {
        break missingId;
      }

      // Reached only after admitAllBtn was found; if this lookup fails, id names admitAllInfo in
      // the exception.
      id = R.id.admitAllInfo;
      TextView admitAllInfo = ViewBindings.findChildViewById(rootView, id);
      if (admitAllInfo == null) {
        break missingId;
      }

      // The cast needs a ConstraintLayout root; any other root type throws ClassCastException.
      return new AdmitAllItemBinding((ConstraintLayout) rootView, admitAllBtn, admitAllInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
