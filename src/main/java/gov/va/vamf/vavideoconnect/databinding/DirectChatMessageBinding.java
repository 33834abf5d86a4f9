/*
 * Gives typed access to the four views of one direct_chat_message item (message text, its
 * container area, sender and timestamp), rooted in a RelativeLayout. It follows the same path as
 * the dialog binding: inflate builds the tree, optionally attaches it, and passes the root to
 * bind. bind returns a binding only when all four ids are found.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class DirectChatMessageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView directChatMessage;

  @NonNull
  public final LinearLayout directChatMessageArea;

  @NonNull
  public final TextView directChatSender;

  @NonNull
  public final TextView directChatTimestamp;

  /**
   * Reached only from bind after every lookup has passed, so no field is ever null.
   */
  private DirectChatMessageBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView directChatMessage, @NonNull LinearLayout directChatMessageArea,
      @NonNull TextView directChatSender, @NonNull TextView directChatTimestamp) {
    this.rootView = rootView;
    this.directChatMessage = directChatMessage;
    this.directChatMessageArea = directChatMessageArea;
    this.directChatSender = directChatSender;
    this.directChatTimestamp = directChatTimestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DirectChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DirectChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so that bind gets the item root and not the parent. If
    // attachToParent is true with a null parent, addView throws.
    View root = inflater.inflate(R.layout.direct_chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DirectChatMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run in a fixed order. id is set before each search, so the first absent view,
    // for example directChatSender, is the one reported.
    missingId: {
      id = R.id.directChatMessage;
      TextView directChatMessage = ViewBindings.findChildViewById(rootView, id);
      if (directChatMessage == null) {
        break missingId;
      }

      id = R.id.directChatMessageArea;
      LinearLayout directChatMessageArea = ViewBindings.findChildViewById(rootView, id);
      if (directChatMessageArea == null) {
        break missingId;
      }

      id = R.id.directChatSender;
      TextView directChatSender = ViewBindings.findChildViewById(rootView, id);
      if (directChatSender == null) {
        break missingId;
      }

      id = R.id.directChatTimestamp;
      TextView directChatTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (directChatTimestamp == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a RelativeLayout.
      return new DirectChatMessageBinding((RelativeLayout) rootView, directChatMessage,
          directChatMessageArea, directChatSender, directChatTimestamp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the resource name of the first missing id and yields no binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
