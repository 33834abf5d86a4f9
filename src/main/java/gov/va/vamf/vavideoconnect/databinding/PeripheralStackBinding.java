/*
 * Wraps an inflated vitals panel layout and exposes its views as typed fields, one for each vitals
 * entry. Callers either inflate the layout through one of the two inflate overloads or pass an
 * existing root to bind. Both paths end in bind, which looks up every required child by ID and
 * then calls the private constructor with all of them. If any view is absent, bind throws instead
 * of returning a partly filled binding. As a result, every public field of a returned instance is
 * a non-null view from the same tree as getRoot.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class PeripheralStackBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, so callers receive it typed as ConstraintLayout
   * instead of a plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The blood pressure, oximeter, scale and thermometer groups each have a layout view plus text
   * views, and bind requires every one of them.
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
   * Typed as LinearLayout while the root is a ConstraintLayout, so this field and the root are
   * different views.
   */
  @NonNull
  public final LinearLayout peripheralStack;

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

  /**
   * The vitals layout and its title are the last two lookups in bind, so they are reported only if
   * every earlier ID was found.
   */
  @NonNull
  public final ConstraintLayout vitalsLayout;

  @NonNull
  public final TextView vitalsTitle;

  /**
   * Private, so instances come only from bind, which passes a constructor argument only after its
   * null check succeeds.
   */
  private PeripheralStackBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bloodPressureLayout, @NonNull TextView bloodPressureMean,
      @NonNull TextView bloodPressurePulse, @NonNull TextView bloodPressureTitle,
      @NonNull TextView bloodPressureValue, @NonNull TextView oximeterBpm,
      @NonNull TextView oximeterOxygen, @NonNull TextView oximeterPercent,
      @NonNull TextView oximeterPulse, @NonNull TextView oximeterTitle,
      @NonNull LinearLayout peripheralStack, @NonNull ConstraintLayout pulseOximeterLayout,
      @NonNull ConstraintLayout scaleLayout, @NonNull TextView scaleLbs,
      @NonNull TextView scaleTitle, @NonNull TextView scaleValue,
      @NonNull TextView thermometerDegrees, @NonNull TextView thermometerFahrenheit,
      @NonNull ConstraintLayout thermometerLayout, @NonNull TextView thermometerTemp,
      @NonNull TextView thermometerTitle, @NonNull ConstraintLayout vitalsLayout,
      @NonNull TextView vitalsTitle) {
    this.rootView = rootView;
    this.bloodPressureLayout = bloodPressureLayout;
    this.bloodPressureMean = bloodPressureMean;
    this.bloodPressurePulse = bloodPressurePulse;
    this.bloodPressureTitle = bloodPressureTitle;
    this.bloodPressureValue = bloodPressureValue;
    this.oximeterBpm = oximeterBpm;
    this.oximeterOxygen = oximeterOxygen;
    this.oximeterPercent = oximeterPercent;
    this.oximeterPulse = oximeterPulse;
    this.oximeterTitle = oximeterTitle;
    this.peripheralStack = peripheralStack;
    this.pulseOximeterLayout = pulseOximeterLayout;
    this.scaleLayout = scaleLayout;
    this.scaleLbs = scaleLbs;
    this.scaleTitle = scaleTitle;
    this.scaleValue = scaleValue;
    this.thermometerDegrees = thermometerDegrees;
    this.thermometerFahrenheit = thermometerFahrenheit;
    this.thermometerLayout = thermometerLayout;
    this.thermometerTemp = thermometerTemp;
    this.thermometerTitle = thermometerTitle;
    this.vitalsLayout = vitalsLayout;
    this.vitalsTitle = vitalsTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view object that was given to bind, not a copy.
    return rootView;
  }

  @NonNull
  public static PeripheralStackBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root has no parent layout parameters and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PeripheralStackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attachToRoot is false lets LayoutInflater build layout parameters
    // that suit the parent. The inflated view is still returned detached.
    View root = inflater.inflate(R.layout.peripheral_stack, parent, false);
    // If attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException. Attaching after inflation lets the method keep the inflated root
    // itself rather than the parent that LayoutInflater would return.
    if (attachToParent) {
      parent.addView(root);
    }
    // A layout resource that lacks one of the required IDs fails here with the exception from
    // bind, so no half-wired binding is ever returned.
    return bind(root);
  }

  @NonNull
  public static PeripheralStackBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID kept for the error message.
    int id;
    // Each failed lookup breaks out of this labelled block, which skips the return. The id
    // variable is set just before each lookup, so it still holds the ID that failed.
    missingId: {
      // Lookups run in field order and stop at the first miss. For example, if both
      // blood_pressure_mean and scale_lbs are absent, only blood_pressure_mean appears in the
      // error.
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

      id = R.id.vitals_layout;
      ConstraintLayout vitalsLayout = ViewBindings.findChildViewById(rootView, id);
      if (vitalsLayout == null) {
        break missingId;
      }

      id = R.id.vitals_title;
      TextView vitalsTitle = ViewBindings.findChildViewById(rootView, id);
      if (vitalsTitle == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass. A root that is not a ConstraintLayout
      // therefore throws ClassCastException, but only after every child was found.
      return new PeripheralStackBinding((ConstraintLayout) rootView, bloodPressureLayout,
          bloodPressureMean, bloodPressurePulse, bloodPressureTitle, bloodPressureValue,
          oximeterBpm, oximeterOxygen, oximeterPercent, oximeterPulse, oximeterTitle,
          peripheralStack, pulseOximeterLayout, scaleLayout, scaleLbs, scaleTitle, scaleValue,
          thermometerDegrees, thermometerFahrenheit, thermometerLayout, thermometerTemp,
          thermometerTitle, vitalsLayout, vitalsTitle);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/entry name, so the message names the view instead of printing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so neither bind nor inflate declares it, and bind never returns
    // null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
