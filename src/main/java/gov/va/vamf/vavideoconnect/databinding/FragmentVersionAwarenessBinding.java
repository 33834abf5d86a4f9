/*
 * Binds the version awareness layout to typed fields. The inflate overloads build the view tree
 * and hand its root to bind, which looks up the single required child and wraps the result in an
 * instance. The root also serves as versionAwarenessFragment, so triangleIcon is the only child
 * that needs a lookup.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class FragmentVersionAwarenessBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton triangleIcon;

  /**
   * Same object as rootView and getRoot(); bind assigns the cast root here rather than searching
   * for it.
   */
  @NonNull
  public final FrameLayout versionAwarenessFragment;

  private FragmentVersionAwarenessBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton triangleIcon, @NonNull FrameLayout versionAwarenessFragment) {
    this.rootView = rootView;
    this.triangleIcon = triangleIcon;
    this.versionAwarenessFragment = versionAwarenessFragment;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVersionAwarenessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVersionAwarenessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here and the attaching happens below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_version_awareness, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVersionAwarenessBinding bind(@NonNull View rootView) {
    int id;
    // This labelled block lets a failed lookup break out with id still holding the missing view's
    // id, which the code after the block turns into a resource name for the exception message.
    missingId: {
      id = R.id.triangleIcon;
      ImageButton triangleIcon = ViewBindings.findChildViewById(rootView, id);
      if (triangleIcon == null) {
        break missingId;
      }

      FrameLayout versionAwarenessFragment = (FrameLayout) rootView;

      return new FragmentVersionAwarenessBinding((FrameLayout) rootView, triangleIcon,
          versionAwarenessFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
