/*
 * Binds R.layout.link_textview, a ConstraintLayout with two TextViews positioned by two
 * Guidelines, to typed fields. inflate builds the tree and calls bind. bind requires all four
 * children, checked in declaration order, before it calls the constructor.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class LinkTextviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The Guidelines draw nothing, but they are still required: a layout without guideline_link_left
   * or guideline_link_top fails bind.
   */
  @NonNull
  public final Guideline guidelineLinkLeft;

  @NonNull
  public final Guideline guidelineLinkTop;

  @NonNull
  public final TextView linkTextviewLink;

  @NonNull
  public final TextView linkTextviewText;

  private LinkTextviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guidelineLinkLeft, @NonNull Guideline guidelineLinkTop,
      @NonNull TextView linkTextviewLink, @NonNull TextView linkTextviewText) {
    this.rootView = rootView;
    this.guidelineLinkLeft = guidelineLinkLeft;
    this.guidelineLinkTop = guidelineLinkTop;
    this.linkTextviewLink = linkTextviewLink;
    this.linkTextviewText = linkTextviewText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkTextviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LinkTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView rather than by the inflater, so the call returns the new root
    // instead of parent. A null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.link_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinkTextviewBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so the failure path can report exactly which child was missing.
    missingId: {
      id = R.id.guideline_link_left;
      Guideline guidelineLinkLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLinkLeft == null) {
        break missingId;
      }

      id = R.id.guideline_link_top;
      Guideline guidelineLinkTop = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLinkTop == null) {
        break missingId;
      }

      id = R.id.link_textview_link;
      TextView linkTextviewLink = ViewBindings.findChildViewById(rootView, id);
      if (linkTextviewLink == null) {
        break missingId;
      }

      id = R.id.link_textview_text;
      TextView linkTextviewText = ViewBindings.findChildViewById(rootView, id);
      if (linkTextviewText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout.
      return new LinkTextviewBinding((ConstraintLayout) rootView, guidelineLinkLeft,
          guidelineLinkTop, linkTextviewLink, linkTextviewText);
    }
    // For example, a layout lacking link_textview_text passes the three earlier lookups and throws
    // with a message ending in id/link_textview_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
