/*
 * Binds the conference heading, a LinearLayout holding an app name text view and a seal image.
 * Bind finds the two children by their snake-case IDs, which map to the camel-case fields, and
 * reuses the root as the wrapper field. A missing child stops binding with a NullPointerException
 * that carries its resource name.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ConferenceHeadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final ImageView vhaSeal;

  /**
   * Same object as rootView. It is exposed as a public field, while getRoot returns the same view
   * through the ViewBinding interface.
   */
  @NonNull
  public final LinearLayout wrapper;

  private ConferenceHeadingBinding(@NonNull LinearLayout rootView, @NonNull TextView appName,
      @NonNull ImageView vhaSeal, @NonNull LinearLayout wrapper) {
    this.rootView = rootView;
    this.appName = appName;
    this.vhaSeal = vhaSeal;
    this.wrapper = wrapper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConferenceHeadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConferenceHeadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.conference_heading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConferenceHeadingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups use the layout's IDs, app_name and vha_seal, not the field names, so any change to
      // an ID in the layout must be matched here.
      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.vha_seal;
      ImageView vhaSeal = ViewBindings.findChildViewById(rootView, id);
      if (vhaSeal == null) {
        break missingId;
      }

      LinearLayout wrapper = (LinearLayout) rootView;

      return new ConferenceHeadingBinding((LinearLayout) rootView, appName, vhaSeal, wrapper);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
