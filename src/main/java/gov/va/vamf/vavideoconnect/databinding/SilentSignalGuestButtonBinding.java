/*
 * Binds a guest silent-signal button layout whose root is a LinearLayout. It exposes the root a
 * second time as guestLayout, along with two image views, an inner button area and a text view.
 * Both inflate overloads end in bind. bind casts the root first and then requires four children by
 * ID, throwing on the first one missing.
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

public final class SilentSignalGuestButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as the root, not a separate child view.
   */
  @NonNull
  public final LinearLayout guestLayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView infoBtn;

  @NonNull
  public final LinearLayout silentSignalButtonArea;

  @NonNull
  public final TextView textView;

  private SilentSignalGuestButtonBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout guestLayout, @NonNull ImageView imageView, @NonNull ImageView infoBtn,
      @NonNull LinearLayout silentSignalButtonArea, @NonNull TextView textView) {
    this.rootView = rootView;
    this.guestLayout = guestLayout;
    this.imageView = imageView;
    this.infoBtn = infoBtn;
    this.silentSignalButtonArea = silentSignalButtonArea;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SilentSignalGuestButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SilentSignalGuestButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout parameters. With attachToParent true and a null parent,
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.silent_signal_guest_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SilentSignalGuestButtonBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID kept for the error message.
    int id;
    missingId: {
      // Taken from the root without a lookup, before id is assigned. This step cannot break, and a
      // root that is not a LinearLayout fails at once with ClassCastException, before any child is
      // searched.
      LinearLayout guestLayout = (LinearLayout) rootView;

      // From here on, id is set before each lookup, so a break always reports the view that was
      // missing.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.infoBtn;
      ImageView infoBtn = ViewBindings.findChildViewById(rootView, id);
      if (infoBtn == null) {
        break missingId;
      }

      id = R.id.silentSignalButtonArea;
      // Typed as LinearLayout and found below the root, so it is a different view from
      // guestLayout.
      LinearLayout silentSignalButtonArea = ViewBindings.findChildViewById(rootView, id);
      if (silentSignalButtonArea == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Both the root and guestLayout are passed as the same object.
      return new SilentSignalGuestButtonBinding((LinearLayout) rootView, guestLayout, imageView,
          infoBtn, silentSignalButtonArea, textView);
    }
    // Only one of the four looked-up IDs can reach this line, because the root cast never breaks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
