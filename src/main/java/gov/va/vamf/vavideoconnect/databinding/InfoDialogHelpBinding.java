/*
 * Holds typed references to the views of the info_dialog_help layout: a dismiss button and two
 * TextViews, one for content and one for a title. inflate builds the tree and delegates to bind,
 * which looks up each child and fails with the missing id's resource name if any is absent.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class InfoDialogHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton dismissBtn;

  /**
   * helpContent and infoHelpTitle share the TextView type, so they are told apart only by their
   * ids, help_content's helpContent and info_help_title.
   */
  @NonNull
  public final TextView helpContent;

  @NonNull
  public final TextView infoHelpTitle;

  private InfoDialogHelpBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton dismissBtn,
      @NonNull TextView helpContent, @NonNull TextView infoHelpTitle) {
    this.rootView = rootView;
    this.dismissBtn = dismissBtn;
    this.helpContent = helpContent;
    this.infoHelpTitle = infoHelpTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoDialogHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoDialogHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params that suit parent.
    // The manual addView that follows needs a non-null parent.
    View root = inflater.inflate(R.layout.info_dialog_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoDialogHelpBinding bind(@NonNull View rootView) {
    // Looks up each required child; a missing one breaks out with its id.
    int id;
    // After a break, id still holds the id whose lookup returned null. For example, if only
    // info_help_title is missing, the first two lookups pass and the message names
    // info_help_title.
    missingId: {
      id = R.id.dismissBtn;
      AppCompatButton dismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dismissBtn == null) {
        break missingId;
      }

      id = R.id.helpContent;
      TextView helpContent = ViewBindings.findChildViewById(rootView, id);
      if (helpContent == null) {
        break missingId;
      }

      id = R.id.info_help_title;
      TextView infoHelpTitle = ViewBindings.findChildViewById(rootView, id);
      if (infoHelpTitle == null) {
        break missingId;
      }

      return new InfoDialogHelpBinding((LinearLayout) rootView, dismissBtn, helpContent,
          infoHelpTitle);
    }
    // getResourceName turns the int id into its full package:type/entry name, so the message ends
    // with something like :id/info_help_title. A NullPointerException is used instead of a checked
    // exception, so callers need no catch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
