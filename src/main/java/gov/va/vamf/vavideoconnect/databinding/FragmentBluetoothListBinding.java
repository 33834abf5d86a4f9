/*
 * Binds the fragment_bluetooth_list layout: a ScrollView root holding two text views and a
 * BluetoothRecyclerView. inflate builds the tree and passes it to bind, which looks up each child
 * in turn. The binding is built only when all three are present, otherwise bind throws a
 * NullPointerException naming the first absent id.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothRecyclerView;

public final class FragmentBluetoothListBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView bluetoothInstructions;

  @NonNull
  public final TextView bluetoothListEmpty;

  /**
   * Typed as BluetoothRecyclerView, so the layout's recycler_view must be that class or a
   * subclass; another class throws ClassCastException in bind.
   */
  @NonNull
  public final BluetoothRecyclerView recyclerView;

  private FragmentBluetoothListBinding(@NonNull ScrollView rootView,
      @NonNull TextView bluetoothInstructions, @NonNull TextView bluetoothListEmpty,
      @NonNull BluetoothRecyclerView recyclerView) {
    this.rootView = rootView;
    this.bluetoothInstructions = bluetoothInstructions;
    this.bluetoothListEmpty = bluetoothListEmpty;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBluetoothListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBluetoothListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root, and attaching happens by hand so root
    // stays the returned view; attachToParent true with a null parent throws NullPointerException
    // at addView.
    View root = inflater.inflate(R.layout.fragment_bluetooth_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBluetoothListBinding bind(@NonNull View rootView) {
    // Looks up each required child view and reports the first one that is missing.
    int id;
    // If bluetooth_list_empty is absent, the instructions view is found, the block breaks with id
    // = R.id.bluetooth_list_empty, and recycler_view is never searched.
    missingId: {
      id = R.id.bluetooth_instructions;
      TextView bluetoothInstructions = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothInstructions == null) {
        break missingId;
      }

      id = R.id.bluetooth_list_empty;
      TextView bluetoothListEmpty = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothListEmpty == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      BluetoothRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout's root is a ScrollView.
      return new FragmentBluetoothListBinding((ScrollView) rootView, bluetoothInstructions,
          bluetoothListEmpty, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
