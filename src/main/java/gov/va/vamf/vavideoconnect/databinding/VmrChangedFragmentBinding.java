/*
 * Binds the vmr_changed_fragment layout to typed fields: an icon, four text views, a close button,
 * six guidelines and a nested binding for the veteran crisis help section. inflate builds the view
 * tree and passes it to bind. bind looks up each required child in a fixed order inside one
 * labeled block and leaves the block at the first lookup that returns null. The private
 * constructor is called only when all thirteen lookups succeed, so every field of a returned
 * instance is non-null.
 */
package gov.va.vamf.vavideoconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import gov.va.vamf.vavideoconnect.R;

public final class VmrChangedFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView changeNotice;

  @NonNull
  public final Button closeBtn;

  @NonNull
  public final TextView conferenceChangedLabel;

  @NonNull
  public final TextView conferenceChangedName;

  @NonNull
  public final Guideline iGuidelineHorizontal75;

  @NonNull
  public final Guideline iGuidelineHorizontalCenter;

  @NonNull
  public final Guideline iGuidelineLeft;

  @NonNull
  public final Guideline iGuidelineLeft1;

  @NonNull
  public final Guideline iGuidelineRight;

  @NonNull
  public final Guideline iGuidelineRight1;

  /**
   * This field holds a binding object rather than a View: bind wraps the found view with
   * VeteranCrisisHelpBinding.bind, so callers reach that section's children through this field.
   */
  @NonNull
  public final VeteranCrisisHelpBinding veteranCrisisHelp;

  @NonNull
  public final TextView welcomeToVvc;

  /**
   * Only bind calls this, and only after every lookup has succeeded; the argument order must match
   * the order in which bind passes the views.
   */
  private VmrChangedFragmentBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView appIcon,
      @NonNull TextView changeNotice, @NonNull Button closeBtn,
      @NonNull TextView conferenceChangedLabel, @NonNull TextView conferenceChangedName,
      @NonNull Guideline iGuidelineHorizontal75, @NonNull Guideline iGuidelineHorizontalCenter,
      @NonNull Guideline iGuidelineLeft, @NonNull Guideline iGuidelineLeft1,
      @NonNull Guideline iGuidelineRight, @NonNull Guideline iGuidelineRight1,
      @NonNull VeteranCrisisHelpBinding veteranCrisisHelp, @NonNull TextView welcomeToVvc) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.changeNotice = changeNotice;
    this.closeBtn = closeBtn;
    this.conferenceChangedLabel = conferenceChangedLabel;
    this.conferenceChangedName = conferenceChangedName;
    this.iGuidelineHorizontal75 = iGuidelineHorizontal75;
    this.iGuidelineHorizontalCenter = iGuidelineHorizontalCenter;
    this.iGuidelineLeft = iGuidelineLeft;
    this.iGuidelineLeft1 = iGuidelineLeft1;
    this.iGuidelineRight = iGuidelineRight;
    this.iGuidelineRight1 = iGuidelineRight1;
    this.veteranCrisisHelp = veteranCrisisHelp;
    this.welcomeToVvc = welcomeToVvc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VmrChangedFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the root's layout parameters are not resolved against a
    // parent, and the caller must add the root to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VmrChangedFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view; attachToParent only controls the separate addView call,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.vmr_changed_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VmrChangedFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first stores its ID in id, and a null result breaks out of the block with id
    // still naming that view. For example, if close_btn is absent, appIcon and change_notice are
    // found, the third lookup returns null, and the exception reports the resource name of
    // R.id.close_btn without checking the remaining views.
    missingId: {
      id = R.id.appIcon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.change_notice;
      TextView changeNotice = ViewBindings.findChildViewById(rootView, id);
      if (changeNotice == null) {
        break missingId;
      }

      id = R.id.close_btn;
      Button closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.conference_changed_label;
      TextView conferenceChangedLabel = ViewBindings.findChildViewById(rootView, id);
      if (conferenceChangedLabel == null) {
        break missingId;
      }

      id = R.id.conference_changed_name;
      TextView conferenceChangedName = ViewBindings.findChildViewById(rootView, id);
      if (conferenceChangedName == null) {
        break missingId;
      }

      id = R.id.i_guideline_horizontal_75;
      Guideline iGuidelineHorizontal75 = ViewBindings.findChildViewById(rootView, id);
      if (iGuidelineHorizontal75 == null) {
        break missingId;
      }

      id = R.id.i_guideline_horizontal_center;
      Guideline iGuidelineHorizontalCenter = ViewBindings.findChildViewById(rootView, id);
      if (iGuidelineHorizontalCenter == null) {
        break missingId;
      }

      id = R.id.i_guideline_left;
      Guideline iGuidelineLeft = ViewBindings.findChildViewById(rootView, id);
      if (iGuidelineLeft == null) {
        break missingId;
      }

      id = R.id.i_guideline_left_1;
      Guideline iGuidelineLeft1 = ViewBindings.findChildViewById(rootView, id);
      if (iGuidelineLeft1 == null) {
        break missingId;
      }

      id = R.id.i_guideline_right;
      Guideline iGuidelineRight = ViewBindings.findChildViewById(rootView, id);
      if (iGuidelineRight == null) {
        break missingId;
      }

      id = R.id.i_guideline_right_1;
      Guideline iGuidelineRight1 = ViewBindings.findChildViewById(rootView, id);
      if (iGuidelineRight1 == null) {
        break missingId;
      }

      id = R.id.veteran_crisis_help;
      // This lookup is typed as a plain View because its own children are resolved by another
      // binding class rather than here.
      View veteranCrisisHelp = ViewBindings.findChildViewById(rootView, id);
      if (veteranCrisisHelp == null) {
        break missingId;
      }
      // This nested bind runs before welcome_to_vvc is looked up, so anything it throws is raised
      // ahead of that check.
      VeteranCrisisHelpBinding binding_veteranCrisisHelp = VeteranCrisisHelpBinding.bind(veteranCrisisHelp);

      id = R.id.welcome_to_vvc;
      TextView welcomeToVvc = ViewBindings.findChildViewById(rootView, id);
      if (welcomeToVvc == null) {
        break missingId;
      }

      // Casting to ConstraintLayout requires the layout's root to be that type; any other root
      // type throws ClassCastException.
      return new VmrChangedFragmentBinding((ConstraintLayout) rootView, appIcon, changeNotice,
          closeBtn, conferenceChangedLabel, conferenceChangedName, iGuidelineHorizontal75,
          iGuidelineHorizontalCenter, iGuidelineLeft, iGuidelineLeft1, iGuidelineRight,
          iGuidelineRight1, binding_veteranCrisisHelp, welcomeToVvc);
    }
    // getResourceName turns the numeric ID back into its resource name, so the error message shows
    // a readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
