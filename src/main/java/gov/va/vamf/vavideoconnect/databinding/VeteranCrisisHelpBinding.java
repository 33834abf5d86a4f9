/*
 * Wraps the veteran_crisis_help layout, a LinearLayout root with one required MaterialButton. It
 * is used on its own through inflate, and by StaffLoginFragmentBinding, which calls bind on the
 * included view. bind returns a binding when the button is found and throws a NullPointerException
 * naming its id otherwise.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import gov.va.vamf.vavideoconnect.R;

public final class VeteranCrisisHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton crisisLineBtn;

  private VeteranCrisisHelpBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton crisisLineBtn) {
    this.rootView = rootView;
    this.crisisLineBtn = crisisLineBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VeteranCrisisHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VeteranCrisisHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only. attachToParent true requires a non-null parent for
    // the addView call.
    View root = inflater.inflate(R.layout.veteran_crisis_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VeteranCrisisHelpBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its id in 'id' for the error message.
    int id;
    // The only required lookup. If it fails, control breaks to the throw, even when this is called
    // from StaffLoginFragmentBinding.bind.
    missingId: {
      id = R.id.crisisLineBtn;
      MaterialButton crisisLineBtn = ViewBindings.findChildViewById(rootView, id);
      if (crisisLineBtn == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root. An include whose root has another type throws
      // ClassCastException here.
      return new VeteranCrisisHelpBinding((LinearLayout) rootView, crisisLineBtn);
    }
    // Turns R.id.crisisLineBtn into its resource name so the exception identifies the missing
    // button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
