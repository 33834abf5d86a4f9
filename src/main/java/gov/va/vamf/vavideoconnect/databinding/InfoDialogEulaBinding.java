/*
 * Holds typed references to the views of the info_dialog_eula layout: a dismiss button, a WebView
 * and a title TextView. inflate creates the tree and bind checks that each child exists before
 * building the object. Every field is required, so a constructed instance never holds a null view.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class InfoDialogEulaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton dismissBtn;

  @NonNull
  public final WebView eulaWebView;

  @NonNull
  public final TextView infoEulaTitle;

  private InfoDialogEulaBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton dismissBtn,
      @NonNull WebView eulaWebView, @NonNull TextView infoEulaTitle) {
    this.rootView = rootView;
    this.dismissBtn = dismissBtn;
    this.eulaWebView = eulaWebView;
    this.infoEulaTitle = infoEulaTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoDialogEulaBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container from which to create the root's layout params,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoDialogEulaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is added to parent by hand only when attachToParent is true, and only after it has
    // been built detached. In that case parent must not be null.
    View root = inflater.inflate(R.layout.info_dialog_eula, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoDialogEulaBinding bind(@NonNull View rootView) {
    // Looks up each required child; a missing one breaks out with its id.
    int id;
    // Lookups run in a fixed order: dismissBtn, then eulaWebView, then info_eula_title. Only the
    // first absent id reaches the error message, because id is not reassigned after the break.
    missingId: {
      id = R.id.dismissBtn;
      AppCompatButton dismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (dismissBtn == null) {
        break missingId;
      }

      id = R.id.eulaWebView;
      // The local's declared type sets the cast applied to the found view. If the layout has
      // another view class under eulaWebView, this line throws ClassCastException instead of
      // breaking out.
      WebView eulaWebView = ViewBindings.findChildViewById(rootView, id);
      if (eulaWebView == null) {
        break missingId;
      }

      id = R.id.info_eula_title;
      TextView infoEulaTitle = ViewBindings.findChildViewById(rootView, id);
      if (infoEulaTitle == null) {
        break missingId;
      }

      // This is the only place the root is cast to LinearLayout, and it happens after all three
      // lookups.
      return new InfoDialogEulaBinding((LinearLayout) rootView, dismissBtn, eulaWebView,
          infoEulaTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
