/*
 * Wraps the patient_entry_location_entry layout in a typed holder that exposes its RelativeLayout
 * root and the location expand button. Both inflate overloads build the view tree and then hand it
 * to bind, which finds the button by id and checks that it is there.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class PatientEntryLocationEntryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton locationExpandBtn;

  private PatientEntryLocationEntryBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton locationExpandBtn) {
    this.rootView = rootView;
    this.locationExpandBtn = locationExpandBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PatientEntryLocationEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PatientEntryLocationEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, and the root is added by hand below; attachToParent
    // set to true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.patient_entry_location_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PatientEntryLocationEntryBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labelled block skips the return and leaves id holding the lookup that
    // failed, for the error message.
    missingId: {
      id = R.id.locationExpandBtn;
      AppCompatButton locationExpandBtn = ViewBindings.findChildViewById(rootView, id);
      if (locationExpandBtn == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new PatientEntryLocationEntryBinding((RelativeLayout) rootView, locationExpandBtn);
    }
    // The resource name of the missing id is looked up so the exception names the view that was
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
