/*
 * Binds the crisis line modal, a LinearLayout with a dismiss image and four link text views named
 * for chat, phone, text and TTY. Bind requires all five children, checked in the order they are
 * declared, and only then casts the root and builds the binding. Otherwise it reports the first
 * absent ID through a NullPointerException. Inflate creates the tree detached, adds it to the
 * parent only on request, and always ends in bind, so the same checks apply to new and existing
 * views.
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

public final class CrisisLineModalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView dismissButton;

  @NonNull
  public final TextView vclChatLink;

  @NonNull
  public final TextView vclPhoneLink;

  @NonNull
  public final TextView vclTextLink;

  @NonNull
  public final TextView vclTtyLink;

  /**
   * Private, so instances come only from bind, which guarantees every argument was found.
   */
  private CrisisLineModalBinding(@NonNull LinearLayout rootView, @NonNull ImageView dismissButton,
      @NonNull TextView vclChatLink, @NonNull TextView vclPhoneLink, @NonNull TextView vclTextLink,
      @NonNull TextView vclTtyLink) {
    this.rootView = rootView;
    this.dismissButton = dismissButton;
    this.vclChatLink = vclChatLink;
    this.vclPhoneLink = vclPhoneLink;
    this.vclTextLink = vclTextLink;
    this.vclTtyLink = vclTtyLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent: the result is not attached, and the layout parameters declared on
   * its root are not generated.
   */
  @NonNull
  public static CrisisLineModalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CrisisLineModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.crisis_line_modal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any addView, so a failed bind leaves the view already attached to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static CrisisLineModalBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dismissButton;
      ImageView dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.vclChatLink;
      TextView vclChatLink = ViewBindings.findChildViewById(rootView, id);
      if (vclChatLink == null) {
        break missingId;
      }

      id = R.id.vclPhoneLink;
      TextView vclPhoneLink = ViewBindings.findChildViewById(rootView, id);
      if (vclPhoneLink == null) {
        break missingId;
      }

      id = R.id.vclTextLink;
      TextView vclTextLink = ViewBindings.findChildViewById(rootView, id);
      if (vclTextLink == null) {
        break missingId;
      }

      id = R.id.vclTtyLink;
      TextView vclTtyLink = ViewBindings.findChildViewById(rootView, id);
      if (vclTtyLink == null) {
        break missingId;
      }

      // Reached only when all five lookups returned non-null. A root that is not a LinearLayout
      // throws ClassCastException here.
      return new CrisisLineModalBinding((LinearLayout) rootView, dismissButton, vclChatLink,
          vclPhoneLink, vclTextLink, vclTtyLink);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
