/*
 * Wraps the expandable_layout_child layout, whose binding holds only a LinearLayout root with no
 * child looked up by id; inflate builds the tree and bind checks and casts it.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import gov.va.vamf.vavideoconnect.R;

public final class ExpandableLayoutChildBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ExpandableLayoutChildBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpandableLayoutChildBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpandableLayoutChildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.expandable_layout_child, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandableLayoutChildBinding bind(@NonNull View rootView) {
    // Without this check a null rootView would pass the cast and be stored, leaving getRoot to
    // return null; the message names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated root is not a LinearLayout.
    return new ExpandableLayoutChildBinding((LinearLayout) rootView);
  }
}
