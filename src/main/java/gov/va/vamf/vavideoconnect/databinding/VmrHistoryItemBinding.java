/*
 * Binds the vmr_history_item layout and gives callers its single text view as a typed field.
 * inflate creates the view tree and passes it to bind. bind looks up that text view and either
 * returns a new binding or throws a NullPointerException naming the missing ID.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class VmrHistoryItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView vmrHistoryItem;

  private VmrHistoryItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView vmrHistoryItem) {
    this.rootView = rootView;
    this.vmrHistoryItem = vmrHistoryItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VmrHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VmrHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters; the view is attached later by addView when
    // requested, and that call needs parent to be non-null.
    View root = inflater.inflate(R.layout.vmr_history_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VmrHistoryItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.vmrHistoryItem;
      TextView vmrHistoryItem = ViewBindings.findChildViewById(rootView, id);
      if (vmrHistoryItem == null) {
        break missingId;
      }

      // This line is reached only when the lookup found the view. The root must be a
      // ConstraintLayout, or the cast throws ClassCastException.
      return new VmrHistoryItemBinding((ConstraintLayout) rootView, vmrHistoryItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
