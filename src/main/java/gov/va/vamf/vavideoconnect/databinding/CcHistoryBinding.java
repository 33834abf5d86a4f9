/*
 * Binds the closed-caption history layout, a ConstraintLayout holding a caption list, a tab strip,
 * a font-resize control and three text views, and exposes them as final fields. Inflation always
 * detaches first and then hands off to bind, so inflate and bind run the same checks on the same
 * tree. Bind looks up each child in declaration order and stops at the first absent one, throwing
 * with that view's resource name instead of returning a partly filled binding.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import gov.va.vamf.vavideoconnect.R;

public final class CcHistoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout ccFontResizeBtn;

  @NonNull
  public final RecyclerView ccHistory;

  @NonNull
  public final TabLayout ccHistoryTab;

  @NonNull
  public final TextView largeA;

  @NonNull
  public final TextView mediumA;

  @NonNull
  public final TextView smallA;

  @NonNull
  public final ConstraintLayout wrapper;

  private CcHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout ccFontResizeBtn, @NonNull RecyclerView ccHistory,
      @NonNull TabLayout ccHistoryTab, @NonNull TextView largeA, @NonNull TextView mediumA,
      @NonNull TextView smallA, @NonNull ConstraintLayout wrapper) {
    this.rootView = rootView;
    this.ccFontResizeBtn = ccFontResizeBtn;
    this.ccHistory = ccHistory;
    this.ccHistoryTab = ccHistoryTab;
    this.largeA = largeA;
    this.mediumA = mediumA;
    this.smallA = smallA;
    this.wrapper = wrapper;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CcHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CcHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while still using false lets the inflated root take layout parameters
    // that match the parent's type, without attaching it twice when addView runs below.
    View root = inflater.inflate(R.layout.cc_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CcHistoryBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any failed lookup breaks out to the code after it and skips construction,
    // while id still holds the ID that failed.
    missingId: {
      id = R.id.ccFontResizeBtn;
      LinearLayout ccFontResizeBtn = ViewBindings.findChildViewById(rootView, id);
      if (ccFontResizeBtn == null) {
        break missingId;
      }

      id = R.id.ccHistory;
      RecyclerView ccHistory = ViewBindings.findChildViewById(rootView, id);
      if (ccHistory == null) {
        break missingId;
      }

      id = R.id.ccHistoryTab;
      TabLayout ccHistoryTab = ViewBindings.findChildViewById(rootView, id);
      if (ccHistoryTab == null) {
        break missingId;
      }

      id = R.id.largeA;
      TextView largeA = ViewBindings.findChildViewById(rootView, id);
      if (largeA == null) {
        break missingId;
      }

      id = R.id.mediumA;
      TextView mediumA = ViewBindings.findChildViewById(rootView, id);
      if (mediumA == null) {
        break missingId;
      }

      id = R.id.smallA;
      TextView smallA = ViewBindings.findChildViewById(rootView, id);
      if (smallA == null) {
        break missingId;
      }

      // Wrapper and rootView refer to the same ConstraintLayout. A root of any other type raises
      // ClassCastException before the constructor runs.
      ConstraintLayout wrapper = (ConstraintLayout) rootView;

      return new CcHistoryBinding((ConstraintLayout) rootView, ccFontResizeBtn, ccHistory,
          ccHistoryTab, largeA, mediumA, smallA, wrapper);
    }
    // getResourceName gives the package-qualified name of the ID, so the exception message
    // identifies which view is absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
