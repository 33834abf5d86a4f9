/*
 * Wraps the view_display_names layout so callers reach its one button through a typed field
 * instead of repeated ID lookups. Callers either call inflate, which creates the view tree and
 * then passes it to bind, or call bind on a tree they already have. bind looks up the single
 * required child and fails with a NullPointerException naming the missing ID.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class ViewDisplayNamesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton showHideNamesBtn;

  private ViewDisplayNamesBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton showHideNamesBtn) {
    this.rootView = rootView;
    this.showHideNamesBtn = showHideNamesBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDisplayNamesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDisplayNamesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation here never attaches the view; parent only supplies layout parameters. When
    // attachToParent is true, parent must be non-null because addView is then called on it
    // directly.
    View root = inflater.inflate(R.layout.view_display_names, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDisplayNamesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.showHideNamesBtn;
      AppCompatButton showHideNamesBtn = ViewBindings.findChildViewById(rootView, id);
      if (showHideNamesBtn == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so binding a tree whose root is another view type
      // throws ClassCastException.
      return new ViewDisplayNamesBinding((RelativeLayout) rootView, showHideNamesBtn);
    }
    // id still holds the ID that was being looked up when the block was left, so the message names
    // the exact view that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
