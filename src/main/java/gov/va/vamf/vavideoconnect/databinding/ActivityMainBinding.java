/*
 * Binds the activity_main layout to typed fields so callers reach its views without repeated
 * lookups. Either inflate overload builds the view tree and passes its root to bind. bind finds
 * each required child in a fixed order and stops at the first one absent. The finished object
 * holds the root and five child references, one of them a nested AppBarTopBinding built from the
 * app bar child.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import gov.va.vamf.vavideoconnect.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarTopBinding appBarTop;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final FrameLayout clearVMRHistoryFrame;

  @NonNull
  public final FrameLayout fragmentFrame;

  @NonNull
  public final TabLayout tabLayout;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarTopBinding appBarTop,
      @NonNull TextView appVersion, @NonNull FrameLayout clearVMRHistoryFrame,
      @NonNull FrameLayout fragmentFrame, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.appBarTop = appBarTop;
    this.appVersion = appVersion;
    this.clearVMRHistoryFrame = clearVMRHistoryFrame;
    this.fragmentFrame = fragmentFrame;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is inflated with no layout params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never done by the inflater here but by addView below, so bind always receives
    // the same root either way; when attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out to report the first missing view id.
    int id;
    missingId: {
      id = R.id.appBarTop;
      View appBarTop = ViewBindings.findChildViewById(rootView, id);
      if (appBarTop == null) {
        break missingId;
      }
      // The nested bind runs before the remaining ids are checked, so a missing view inside the
      // app bar throws from AppBarTopBinding before app_version is tried.
      AppBarTopBinding binding_appBarTop = AppBarTopBinding.bind(appBarTop);

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.clearVMRHistoryFrame;
      FrameLayout clearVMRHistoryFrame = ViewBindings.findChildViewById(rootView, id);
      if (clearVMRHistoryFrame == null) {
        break missingId;
      }

      id = R.id.fragmentFrame;
      FrameLayout fragmentFrame = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFrame == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((ConstraintLayout) rootView, binding_appBarTop, appVersion,
          clearVMRHistoryFrame, fragmentFrame, tabLayout);
    }
    // id still holds the last id tried, so the message names the absent view; for example, with no
    // app_version child it ends in a resource name of the form package:id/app_version.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
