/*
 * Binds the app_bar_top layout, whose root is itself the app bar, to typed fields. bind casts the
 * root, then finds the name text and seal image beneath it. It throws with the first id it cannot
 * find.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import gov.va.vamf.vavideoconnect.R;

public final class AppBarTopBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  /**
   * Refers to the same object as rootView, since bind fills both from the root view.
   */
  @NonNull
  public final AppBarLayout appBarTop;

  @NonNull
  public final TextView appName;

  @NonNull
  public final ImageView vhaSeal;

  private AppBarTopBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appBarTop,
      @NonNull TextView appName, @NonNull ImageView vhaSeal) {
    this.rootView = rootView;
    this.appBarTop = appBarTop;
    this.appName = appName;
    this.vhaSeal = vhaSeal;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens through addView after inflation, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.app_bar_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes the app bar by cast before the id checks because findChildViewById searches only beneath
   * rootView; a root that is not an AppBarLayout throws ClassCastException before any child is
   * looked up.
   */
  @NonNull
  public static AppBarTopBinding bind(@NonNull View rootView) {
    // Breaks out to report the first missing view id.
    AppBarLayout appBarTop = (AppBarLayout) rootView;

    int id;
    missingId: {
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

      // The first two arguments are the same view, once as the root and once as the appBarTop
      // field.
      return new AppBarTopBinding((AppBarLayout) rootView, appBarTop, appName, vhaSeal);
    }
    // For example, if vha_seal is missing but app_name is present, id was last set to
    // R.id.vha_seal and the message names vha_seal.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
