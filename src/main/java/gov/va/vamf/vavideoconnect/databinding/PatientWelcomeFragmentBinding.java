/*
 * Holds the welcome screen's root ScrollView, a Bluetooth connect button, an appointment text and
 * the binding of a nested crisis-help layout. inflate inflates without attaching the view, adds
 * the root to the parent only when asked, and then passes the root to bind. bind looks up each
 * view by id in turn and stops at the first one that is not found. It then throws
 * NullPointerException naming that id's resource name.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class PatientWelcomeFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button connectBluetoothBtn;

  @NonNull
  public final TextView haveAppointmentText;

  @NonNull
  public final VeteranCrisisHelpBinding veteranCrisisHelp;

  private PatientWelcomeFragmentBinding(@NonNull ScrollView rootView,
      @NonNull Button connectBluetoothBtn, @NonNull TextView haveAppointmentText,
      @NonNull VeteranCrisisHelpBinding veteranCrisisHelp) {
    this.rootView = rootView;
    this.connectBluetoothBtn = connectBluetoothBtn;
    this.haveAppointmentText = haveAppointmentText;
    this.veteranCrisisHelp = veteranCrisisHelp;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PatientWelcomeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PatientWelcomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the parent's layout params while still giving bind the screen's
    // own root rather than the parent. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.patient_welcome_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PatientWelcomeFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of the labelled block while id still holds the missing view's
    // id, which the code after the block turns into a resource name.
    missingId: {
      id = R.id.connect_bluetooth_btn;
      Button connectBluetoothBtn = ViewBindings.findChildViewById(rootView, id);
      if (connectBluetoothBtn == null) {
        break missingId;
      }

      id = R.id.have_appointment_text;
      TextView haveAppointmentText = ViewBindings.findChildViewById(rootView, id);
      if (haveAppointmentText == null) {
        break missingId;
      }

      id = R.id.veteran_crisis_help;
      View veteranCrisisHelp = ViewBindings.findChildViewById(rootView, id);
      if (veteranCrisisHelp == null) {
        break missingId;
      }
      // The included layout's root view is handed to its own binding class, which binds that
      // nested layout's views.
      VeteranCrisisHelpBinding binding_veteranCrisisHelp = VeteranCrisisHelpBinding.bind(veteranCrisisHelp);

      // Assumes the layout's root is a ScrollView; binding any other kind of root throws
      // ClassCastException.
      return new PatientWelcomeFragmentBinding((ScrollView) rootView, connectBluetoothBtn,
          haveAppointmentText, binding_veteranCrisisHelp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
