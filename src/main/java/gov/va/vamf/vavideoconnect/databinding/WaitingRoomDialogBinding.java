/*
 * Binds the waiting_room_dialog layout to typed fields for its scroll view, dismiss button, linear
 * layout and a text view. inflate builds the view tree and hands it to bind. bind looks up the
 * four children in field order and returns a binding only if all of them are present. The first
 * missing child ends the search and is named in a NullPointerException.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class WaitingRoomDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This field shares its name with the ScrollView class. Java reads the name as the class in type
   * positions and as the field or local variable in expressions.
   */
  @NonNull
  public final ScrollView ScrollView;

  @NonNull
  public final AppCompatButton dismissWainingRoomButton;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView textView2;

  private WaitingRoomDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScrollView ScrollView, @NonNull AppCompatButton dismissWainingRoomButton,
      @NonNull LinearLayout linearLayout, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.ScrollView = ScrollView;
    this.dismissWainingRoomButton = dismissWainingRoomButton;
    this.linearLayout = linearLayout;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WaitingRoomDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WaitingRoomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation; attachToParent only triggers the addView
    // call, so parent must be non-null when it is true.
    View root = inflater.inflate(R.layout.waiting_room_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WaitingRoomDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so when a lookup returns null the break leaves id at
    // that view's ID. If, say, linearLayout is missing, ScrollView and dismissWainingRoomButton
    // pass their checks and the message names linearLayout.
    missingId: {
      id = R.id.ScrollView;
      ScrollView ScrollView = ViewBindings.findChildViewById(rootView, id);
      if (ScrollView == null) {
        break missingId;
      }

      id = R.id.dismissWainingRoomButton;
      AppCompatButton dismissWainingRoomButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissWainingRoomButton == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new WaitingRoomDialogBinding((ConstraintLayout) rootView, ScrollView,
          dismissWainingRoomButton, linearLayout, textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
