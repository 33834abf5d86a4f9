/*
 * Binds the version awareness dialog layout, whose root is a ConstraintLayout, to six typed child
 * fields. inflate inflates the layout and passes its root to bind. bind resolves the children one
 * by one in the order ScrollView, dismissButton, linearLayout, table, title, triangleIcon, stops
 * at the first one that is missing and throws a NullPointerException named after it. Only bind
 * constructs instances, through the private constructor, so every field of a returned binding is
 * non-null.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class FragmentVersionAwarenessDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The field is named exactly like its type, android.widget.ScrollView, so in this class a bare
   * ScrollView followed by a dot resolves to the field rather than to the class.
   */
  @NonNull
  public final ScrollView ScrollView;

  @NonNull
  public final AppCompatButton dismissButton;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TableLayout table;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView triangleIcon;

  private FragmentVersionAwarenessDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScrollView ScrollView, @NonNull AppCompatButton dismissButton,
      @NonNull LinearLayout linearLayout, @NonNull TableLayout table, @NonNull TextView title,
      @NonNull ImageView triangleIcon) {
    this.rootView = rootView;
    this.ScrollView = ScrollView;
    this.dismissButton = dismissButton;
    this.linearLayout = linearLayout;
    this.table = table;
    this.title = title;
    this.triangleIcon = triangleIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVersionAwarenessDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; when it is true, parent.addView is
   * called on it.
   */
  @NonNull
  public static FragmentVersionAwarenessDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_version_awareness_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVersionAwarenessDialogBinding bind(@NonNull View rootView) {
    // id is updated before each lookup so that after a break it names the view that was not found.
    // For example, if title is absent the checks stop there and triangleIcon is never searched.
    int id;
    missingId: {
      id = R.id.ScrollView;
      ScrollView ScrollView = ViewBindings.findChildViewById(rootView, id);
      if (ScrollView == null) {
        break missingId;
      }

      id = R.id.dismissButton;
      AppCompatButton dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.table;
      TableLayout table = ViewBindings.findChildViewById(rootView, id);
      if (table == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.triangleIcon;
      ImageView triangleIcon = ViewBindings.findChildViewById(rootView, id);
      if (triangleIcon == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type fails here
      // with ClassCastException, after all six lookups have succeeded.
      return new FragmentVersionAwarenessDialogBinding((ConstraintLayout) rootView, ScrollView,
          dismissButton, linearLayout, table, title, triangleIcon);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message
    // identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
