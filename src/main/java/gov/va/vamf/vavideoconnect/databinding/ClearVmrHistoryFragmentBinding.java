/*
 * Binds a layout that lists recent VMR entries under a ConstraintLayout root, with clear and
 * dismiss buttons, a heading text, a divider view and a constraint Flow helper. Bind resolves the
 * six children in a fixed order and constructs the instance only when each lookup succeeds, so
 * every public field is non-null for the binding's lifetime. Both inflate overloads detach, re-add
 * to the parent only when asked, and call bind. Missing IDs therefore surface the same way
 * whichever entry point is used.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ClearVmrHistoryFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton clearVMR;

  @NonNull
  public final AppCompatButton dismissVMR;

  @NonNull
  public final TextView recentVMR;

  /**
   * Typed as plain View because only its presence and ID are required; any view class in the
   * layout satisfies the lookup.
   */
  @NonNull
  public final View topDivider;

  /**
   * Flow is a ConstraintLayout helper, yet it is looked up by ID like any other child and must
   * exist for binding to succeed.
   */
  @NonNull
  public final Flow vmrHistoryHead;

  @NonNull
  public final RecyclerView vmrRecord;

  private ClearVmrHistoryFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton clearVMR, @NonNull AppCompatButton dismissVMR,
      @NonNull TextView recentVMR, @NonNull View topDivider, @NonNull Flow vmrHistoryHead,
      @NonNull RecyclerView vmrRecord) {
    this.rootView = rootView;
    this.clearVMR = clearVMR;
    this.dismissVMR = dismissVMR;
    this.recentVMR = recentVMR;
    this.topDivider = topDivider;
    this.vmrHistoryHead = vmrHistoryHead;
    this.vmrRecord = vmrRecord;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClearVmrHistoryFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClearVmrHistoryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.clear_vmr_history_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClearVmrHistoryFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides which ID the error reports: if clearVMR and vmrRecord are both
      // absent, the message names clearVMR.
      id = R.id.clearVMR;
      AppCompatButton clearVMR = ViewBindings.findChildViewById(rootView, id);
      if (clearVMR == null) {
        break missingId;
      }

      id = R.id.dismissVMR;
      AppCompatButton dismissVMR = ViewBindings.findChildViewById(rootView, id);
      if (dismissVMR == null) {
        break missingId;
      }

      id = R.id.recentVMR;
      TextView recentVMR = ViewBindings.findChildViewById(rootView, id);
      if (recentVMR == null) {
        break missingId;
      }

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.vmrHistoryHead;
      // The generic lookup casts to the declared type unchecked, so a view with this ID that is
      // not a Flow throws ClassCastException at this assignment rather than returning null.
      Flow vmrHistoryHead = ViewBindings.findChildViewById(rootView, id);
      if (vmrHistoryHead == null) {
        break missingId;
      }

      id = R.id.vmrRecord;
      RecyclerView vmrRecord = ViewBindings.findChildViewById(rootView, id);
      if (vmrRecord == null) {
        break missingId;
      }

      return new ClearVmrHistoryFragmentBinding((ConstraintLayout) rootView, clearVMR, dismissVMR,
          recentVMR, topDivider, vmrHistoryHead, vmrRecord);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
