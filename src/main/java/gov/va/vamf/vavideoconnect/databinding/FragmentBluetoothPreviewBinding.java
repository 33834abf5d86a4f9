/*
 * Binds the fragment_bluetooth_preview layout to typed fields: a ScrollView root and child views
 * whose names group them into blood pressure, pulse oximeter, scale, thermometer and stethoscope
 * sections, plus an EkoGraphView and a peripheral stack with its title. inflate builds the view
 * tree and passes it to bind, which resolves each child by id before calling the private
 * constructor. A caller therefore holds either a binding with every field set or an exception
 * naming the first absent id.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorsazo.ui.graph.EkoGraphView;

import gov.va.vamf.vavideoconnect.R;

public final class FragmentBluetoothPreviewBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * bloodPressureLayout, bluetoothPreview, pulseOximeterLayout, scaleLayout and thermometerLayout
   * are all ConstraintLayout; bind casts each lookup to that type, so changing one of those views
   * to another class in the layout throws ClassCastException.
   */
  @NonNull
  public final ConstraintLayout bloodPressureLayout;

  @NonNull
  public final TextView bloodPressureMean;

  @NonNull
  public final TextView bloodPressurePulse;

  @NonNull
  public final TextView bloodPressureTitle;

  @NonNull
  public final TextView bloodPressureValue;

  @NonNull
  public final ConstraintLayout bluetoothPreview;

  /**
   * Looked up with R.id.ecGraphPlayer, the only camel-case id here, and the view must be an
   * EkoGraphView or bind throws ClassCastException at the assignment.
   */
  @NonNull
  public final EkoGraphView ecGraphPlayer;

  @NonNull
  public final TextView oximeterBpm;

  @NonNull
  public final TextView oximeterOxygen;

  @NonNull
  public final TextView oximeterPercent;

  @NonNull
  public final TextView oximeterPulse;

  @NonNull
  public final TextView oximeterTitle;

  /**
   * peripheralStack is the only LinearLayout child, so the layout's peripheral_stack view must
   * stay a LinearLayout.
   */
  @NonNull
  public final LinearLayout peripheralStack;

  @NonNull
  public final TextView peripheralTitle;

  @NonNull
  public final ConstraintLayout pulseOximeterLayout;

  @NonNull
  public final ConstraintLayout scaleLayout;

  @NonNull
  public final TextView scaleLbs;

  @NonNull
  public final TextView scaleTitle;

  @NonNull
  public final TextView scaleValue;

  /**
   * stethoscopeLayout is a CardView, unlike the ConstraintLayout section containers, so
   * stethoscope_layout in the layout must stay a CardView for the cast in bind to succeed.
   */
  @NonNull
  public final CardView stethoscopeLayout;

  @NonNull
  public final TextView thermometerDegrees;

  @NonNull
  public final TextView thermometerFahrenheit;

  @NonNull
  public final ConstraintLayout thermometerLayout;

  @NonNull
  public final TextView thermometerTemp;

  @NonNull
  public final TextView thermometerTitle;

  private FragmentBluetoothPreviewBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout bloodPressureLayout, @NonNull TextView bloodPressureMean,
      @NonNull TextView bloodPressurePulse, @NonNull TextView bloodPressureTitle,
      @NonNull TextView bloodPressureValue, @NonNull ConstraintLayout bluetoothPreview,
      @NonNull EkoGraphView ecGraphPlayer, @NonNull TextView oximeterBpm,
      @NonNull TextView oximeterOxygen, @NonNull TextView oximeterPercent,
      @NonNull TextView oximeterPulse, @NonNull TextView oximeterTitle,
      @NonNull LinearLayout peripheralStack, @NonNull TextView peripheralTitle,
      @NonNull ConstraintLayout pulseOximeterLayout, @NonNull ConstraintLayout scaleLayout,
      @NonNull TextView scaleLbs, @NonNull TextView scaleTitle, @NonNull TextView scaleValue,
      @NonNull CardView stethoscopeLayout, @NonNull TextView thermometerDegrees,
      @NonNull TextView thermometerFahrenheit, @NonNull ConstraintLayout thermometerLayout,
      @NonNull TextView thermometerTemp, @NonNull TextView thermometerTitle) {
    this.rootView = rootView;
    this.bloodPressureLayout = bloodPressureLayout;
    this.bloodPressureMean = bloodPressureMean;
    this.bloodPressurePulse = bloodPressurePulse;
    this.bloodPressureTitle = bloodPressureTitle;
    this.bloodPressureValue = bloodPressureValue;
    this.bluetoothPreview = bluetoothPreview;
    this.ecGraphPlayer = ecGraphPlayer;
    this.oximeterBpm = oximeterBpm;
    this.oximeterOxygen = oximeterOxygen;
    this.oximeterPercent = oximeterPercent;
    this.oximeterPulse = oximeterPulse;
    this.oximeterTitle = oximeterTitle;
    this.peripheralStack = peripheralStack;
    this.peripheralTitle = peripheralTitle;
    this.pulseOximeterLayout = pulseOximeterLayout;
    this.scaleLayout = scaleLayout;
    this.scaleLbs = scaleLbs;
    this.scaleTitle = scaleTitle;
    this.scaleValue = scaleValue;
    this.stethoscopeLayout = stethoscopeLayout;
    this.thermometerDegrees = thermometerDegrees;
    this.thermometerFahrenheit = thermometerFahrenheit;
    this.thermometerLayout = thermometerLayout;
    this.thermometerTemp = thermometerTemp;
    this.thermometerTitle = thermometerTitle;
  }

  /**
   * Narrowed from View to ScrollView, so callers need no cast to use scroll methods.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBluetoothPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not turned into layout params; with
    // attachToParent false the other overload never uses parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBluetoothPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps root as the returned view, since inflating with attachToRoot true
    // returns the parent instead; addView then attaches by hand, and attachToParent true with a
    // null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.fragment_bluetooth_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBluetoothPreviewBinding bind(@NonNull View rootView) {
    // Looks up each required child view and reports the first one that is missing.
    int id;
    // Lookups follow the field order, and the first null breaks out with id left on that view's
    // resource id; e.g. if only oximeter_bpm is missing, the seven lookups before it succeed, id
    // is R.id.oximeter_bpm, and the views after it are never searched.
    missingId: {
      id = R.id.blood_pressure_layout;
      ConstraintLayout bloodPressureLayout = ViewBindings.findChildViewById(rootView, id);
      if (bloodPressureLayout == null) {
        break missingId;
      }

      id = R.id.blood_pressure_mean;
      TextView bloodPressureMean = ViewBindings.findChildViewById(rootView, id);
      if (bloodPressureMean == null) {
        break missingId;
      }

      id = R.id.blood_pressure_pulse;
      TextView bloodPressurePulse = ViewBindings.findChildViewById(rootView, id);
      if (bloodPressurePulse == null) {
        break missingId;
      }

      id = R.id.blood_pressure_title;
      TextView bloodPressureTitle = ViewBindings.findChildViewById(rootView, id);
      if (bloodPressureTitle == null) {
        break missingId;
      }

      id = R.id.blood_pressure_value;
      TextView bloodPressureValue = ViewBindings.findChildViewById(rootView, id);
      if (bloodPressureValue == null) {
        break missingId;
      }

      // bluetooth_preview is found as a child, so it must sit below the ScrollView root;
      // findChildViewById does not match the root itself.
      id = R.id.bluetooth_preview;
      ConstraintLayout bluetoothPreview = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothPreview == null) {
        break missingId;
      }

      id = R.id.ecGraphPlayer;
      EkoGraphView ecGraphPlayer = ViewBindings.findChildViewById(rootView, id);
      if (ecGraphPlayer == null) {
        break missingId;
      }

      id = R.id.oximeter_bpm;
      TextView oximeterBpm = ViewBindings.findChildViewById(rootView, id);
      if (oximeterBpm == null) {
        break missingId;
      }

      id = R.id.oximeter_oxygen;
      TextView oximeterOxygen = ViewBindings.findChildViewById(rootView, id);
      if (oximeterOxygen == null) {
        break missingId;
      }

      id = R.id.oximeter_percent;
      TextView oximeterPercent = ViewBindings.findChildViewById(rootView, id);
      if (oximeterPercent == null) {
        break missingId;
      }

      id = R.id.oximeter_pulse;
      TextView oximeterPulse = ViewBindings.findChildViewById(rootView, id);
      if (oximeterPulse == null) {
        break missingId;
      }

      id = R.id.oximeter_title;
      TextView oximeterTitle = ViewBindings.findChildViewById(rootView, id);
      if (oximeterTitle == null) {
        break missingId;
      }

      id = R.id.peripheral_stack;
      LinearLayout peripheralStack = ViewBindings.findChildViewById(rootView, id);
      if (peripheralStack == null) {
        break missingId;
      }

      id = R.id.peripheral_title;
      TextView peripheralTitle = ViewBindings.findChildViewById(rootView, id);
      if (peripheralTitle == null) {
        break missingId;
      }

      id = R.id.pulse_oximeter_layout;
      ConstraintLayout pulseOximeterLayout = ViewBindings.findChildViewById(rootView, id);
      if (pulseOximeterLayout == null) {
        break missingId;
      }

      id = R.id.scale_layout;
      ConstraintLayout scaleLayout = ViewBindings.findChildViewById(rootView, id);
      if (scaleLayout == null) {
        break missingId;
      }

      id = R.id.scale_lbs;
      TextView scaleLbs = ViewBindings.findChildViewById(rootView, id);
      if (scaleLbs == null) {
        break missingId;
      }

      id = R.id.scale_title;
      TextView scaleTitle = ViewBindings.findChildViewById(rootView, id);
      if (scaleTitle == null) {
        break missingId;
      }

      id = R.id.scale_value;
      TextView scaleValue = ViewBindings.findChildViewById(rootView, id);
      if (scaleValue == null) {
        break missingId;
      }

      id = R.id.stethoscope_layout;
      CardView stethoscopeLayout = ViewBindings.findChildViewById(rootView, id);
      if (stethoscopeLayout == null) {
        break missingId;
      }

      id = R.id.thermometer_degrees;
      TextView thermometerDegrees = ViewBindings.findChildViewById(rootView, id);
      if (thermometerDegrees == null) {
        break missingId;
      }

      id = R.id.thermometer_fahrenheit;
      TextView thermometerFahrenheit = ViewBindings.findChildViewById(rootView, id);
      if (thermometerFahrenheit == null) {
        break missingId;
      }

      id = R.id.thermometer_layout;
      ConstraintLayout thermometerLayout = ViewBindings.findChildViewById(rootView, id);
      if (thermometerLayout == null) {
        break missingId;
      }

      id = R.id.thermometer_temp;
      TextView thermometerTemp = ViewBindings.findChildViewById(rootView, id);
      if (thermometerTemp == null) {
        break missingId;
      }

      id = R.id.thermometer_title;
      TextView thermometerTitle = ViewBindings.findChildViewById(rootView, id);
      if (thermometerTitle == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order; many neighbours share the
      // TextView type, so a swap would still compile but put the wrong view in a field.
      return new FragmentBluetoothPreviewBinding((ScrollView) rootView, bloodPressureLayout,
          bloodPressureMean, bloodPressurePulse, bloodPressureTitle, bloodPressureValue,
          bluetoothPreview, ecGraphPlayer, oximeterBpm, oximeterOxygen, oximeterPercent,
          oximeterPulse, oximeterTitle, peripheralStack, peripheralTitle, pulseOximeterLayout,
          scaleLayout, scaleLbs, scaleTitle, scaleValue, stethoscopeLayout, thermometerDegrees,
          thermometerFahrenheit, thermometerLayout, thermometerTemp, thermometerTitle);
    }
    // Reached only through a break, so id is the failed lookup's id; getResourceName gives its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
