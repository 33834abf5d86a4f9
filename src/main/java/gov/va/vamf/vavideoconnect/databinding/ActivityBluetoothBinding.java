/*
 * Gives typed access to the views of the activity_bluetooth layout. inflate builds the view tree
 * and passes its root to bind, which finds each child by id and returns a binding holding them. A
 * missing required view makes bind throw, naming the absent id. backButton, guideline2 and
 * verticalDivider may be absent from the tree and stay null, so callers must null-check those
 * three.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import gov.va.vamf.vavideoconnect.R;

public final class ActivityBluetoothBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object as rootView, since bind casts the one root view for
   * both.
   */
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final AppBarLayout appBarTop;

  @NonNull
  public final TextView appVersion;

  @Nullable
  public final Button backButton;

  @NonNull
  public final Button doneButton;

  @Nullable
  public final Guideline guideline2;

  @NonNull
  public final FragmentContainerView listFragment;

  @NonNull
  public final FragmentContainerView previewFragment;

  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView title;

  @Nullable
  public final View verticalDivider;

  private ActivityBluetoothBinding(@NonNull ConstraintLayout rootView_,
      @NonNull AppBarLayout appBarTop, @NonNull TextView appVersion, @Nullable Button backButton,
      @NonNull Button doneButton, @Nullable Guideline guideline2,
      @NonNull FragmentContainerView listFragment, @NonNull FragmentContainerView previewFragment,
      @NonNull ConstraintLayout rootView, @NonNull TextView title,
      @Nullable View verticalDivider) {
    this.rootView_ = rootView_;
    this.appBarTop = appBarTop;
    this.appVersion = appVersion;
    this.backButton = backButton;
    this.doneButton = doneButton;
    this.guideline2 = guideline2;
    this.listFragment = listFragment;
    this.previewFragment = previewFragment;
    this.rootView = rootView;
    this.title = title;
    this.verticalDivider = verticalDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root afterwards, so parent still supplies layout
    // params. Passing attachToParent true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.activity_bluetooth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBluetoothBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing required view.
    int id;
    // Each required lookup first records its id in id. On a miss, the break leaves id naming that
    // view for the error built below.
    missingId: {
      id = R.id.appBarTop;
      AppBarLayout appBarTop = ViewBindings.findChildViewById(rootView, id);
      if (appBarTop == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      // Optional view: it is looked up without updating id or breaking, so null is accepted and
      // stored.
      Button backButton = ViewBindings.findChildViewById(rootView, R.id.back_button);

      id = R.id.done_button;
      Button doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      Guideline guideline2 = ViewBindings.findChildViewById(rootView, R.id.guideline2);

      id = R.id.list_fragment;
      FragmentContainerView listFragment = ViewBindings.findChildViewById(rootView, id);
      if (listFragment == null) {
        break missingId;
      }

      id = R.id.preview_fragment;
      FragmentContainerView previewFragment = ViewBindings.findChildViewById(rootView, id);
      if (previewFragment == null) {
        break missingId;
      }

      // The root itself is cast rather than searched for. A root of any other type throws
      // ClassCastException.
      ConstraintLayout rootView1 = (ConstraintLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      View verticalDivider = ViewBindings.findChildViewById(rootView, R.id.vertical_divider);

      return new ActivityBluetoothBinding((ConstraintLayout) rootView, appBarTop, appVersion,
          backButton, doneButton, guideline2, listFragment, previewFragment, rootView1, title,
          verticalDivider);
    }
    // Reached only through a break. getResourceName turns the numeric id into a readable name of
    // the form package:id/entry for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
