/*
 * Binds the expandable_layout_frame layout: a FrameLayout root and a child FrameLayout with id
 * cover. inflate builds the tree and passes it to bind, which finds cover below the root and
 * reuses the root itself as frameParent. getRoot and frameParent therefore return the same object.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ExpandableLayoutFrameBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout cover;

  @NonNull
  public final FrameLayout frameParent;

  private ExpandableLayoutFrameBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout cover,
      @NonNull FrameLayout frameParent) {
    this.rootView = rootView;
    this.cover = cover;
    this.frameParent = frameParent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpandableLayoutFrameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpandableLayoutFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.expandable_layout_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandableLayoutFrameBinding bind(@NonNull View rootView) {
    // Looks up each required child view and reports the first one that is missing.
    int id;
    missingId: {
      // cover is the only child looked up; if it is missing, the block breaks with id set to
      // R.id.cover and the exception names it.
      id = R.id.cover;
      FrameLayout cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      // frameParent is not searched for, since findChildViewById looks only below rootView; the
      // root view serves as frameParent, so a root that is not a FrameLayout throws
      // ClassCastException here.
      FrameLayout frameParent = (FrameLayout) rootView;

      return new ExpandableLayoutFrameBinding((FrameLayout) rootView, cover, frameParent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
