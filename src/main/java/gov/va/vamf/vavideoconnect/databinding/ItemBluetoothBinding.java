/*
 * Holds typed references to the views of the item_bluetooth layout: two ImageViews (battery and
 * chevron) and two TextViews (status and title) under a ConstraintLayout root. inflate builds the
 * tree and calls bind. bind looks up the four children in turn, throws with the first missing id's
 * name, and otherwise casts the root and builds the object.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ItemBluetoothBinding implements ViewBinding {
  /**
   * Declared as ConstraintLayout so getRoot can return that type. The matching cast happens at the
   * end of bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * battery and chevron are both ImageView, and bluetoothStatus and bluetoothTitle are both
   * TextView. Each pair is told apart only by the id used in bind.
   */
  @NonNull
  public final ImageView battery;

  @NonNull
  public final TextView bluetoothStatus;

  @NonNull
  public final TextView bluetoothTitle;

  @NonNull
  public final ImageView chevron;

  private ItemBluetoothBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView battery,
      @NonNull TextView bluetoothStatus, @NonNull TextView bluetoothTitle,
      @NonNull ImageView chevron) {
    this.rootView = rootView;
    this.battery = battery;
    this.bluetoothStatus = bluetoothStatus;
    this.bluetoothTitle = bluetoothTitle;
    this.chevron = chevron;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching, then adding by hand, gives the same layout params as an
    // attached inflate. It requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_bluetooth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBluetoothBinding bind(@NonNull View rootView) {
    // Looks up each required child; a missing one breaks out with its id.
    int id;
    // id carries the id of the lookup in progress out of the labelled block, so the exception
    // names the child that was missing.
    missingId: {
      // The four lookups run in a fixed order: battery, bluetooth_status, bluetooth_title,
      // chevron. If both battery and chevron are absent, only battery is reported.
      id = R.id.battery;
      ImageView battery = ViewBindings.findChildViewById(rootView, id);
      if (battery == null) {
        break missingId;
      }

      // The resource ids use underscores (bluetooth_status), while the fields use camel case
      // (bluetoothStatus).
      id = R.id.bluetooth_status;
      TextView bluetoothStatus = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothStatus == null) {
        break missingId;
      }

      id = R.id.bluetooth_title;
      TextView bluetoothTitle = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothTitle == null) {
        break missingId;
      }

      id = R.id.chevron;
      ImageView chevron = ViewBindings.findChildViewById(rootView, id);
      if (chevron == null) {
        break missingId;
      }

      // The cast runs only when all four children were found. A non-ConstraintLayout root then
      // throws ClassCastException.
      return new ItemBluetoothBinding((ConstraintLayout) rootView, battery, bluetoothStatus,
          bluetoothTitle, chevron);
    }
    // The int id is turned back into its full resource name so the message is readable. The
    // exception is unchecked and leaves bind, inflate and the caller without being caught.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
