/*
 * Holds the launch screen's root layout and its one ImageView. Both inflate overloads inflate the
 * layout without attaching it, optionally add it to the parent by hand, and then go through bind,
 * which finds the image by id or throws.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ActivityLaunchScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView vaHealthCare;

  private ActivityLaunchScreenBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView vaHealthCare) {
    this.rootView = rootView;
    this.vaHealthCare = vaHealthCare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLaunchScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLaunchScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_launch_screen, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must not be null, or this throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLaunchScreenBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives the lookup a single failure exit: break skips the constructor and
    // falls through to the exception below.
    missingId: {
      id = R.id.va_health_care;
      ImageView vaHealthCare = ViewBindings.findChildViewById(rootView, id);
      if (vaHealthCare == null) {
        break missingId;
      }

      // Casting rootView to LinearLayout assumes the layout's root is one; any other root type
      // throws ClassCastException.
      return new ActivityLaunchScreenBinding((LinearLayout) rootView, vaHealthCare);
    }
    // Names the missing id from resources so the exception message says which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
