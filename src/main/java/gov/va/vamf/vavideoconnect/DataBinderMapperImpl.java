/*
 * Picks the data binding class for an inflated root view. The layout resource id is first narrowed
 * to a local constant, and then the view's tag string chooses the variant for that configuration.
 * getLayoutId runs the other way, from tag to layout id, and convertBrIdToString turns BR ids into
 * names. Both lookup tables sit in nested holder classes, which the JVM initializes on first
 * access.
 */
package gov.va.vamf.vavideoconnect;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import gov.va.vamf.vavideoconnect.databinding.ActivityConferenceBindingImpl;
import gov.va.vamf.vavideoconnect.databinding.ActivityConferenceBindingLandImpl;
import gov.va.vamf.vavideoconnect.databinding.ActivityConferenceBindingW600dpImpl;
import gov.va.vamf.vavideoconnect.databinding.ActivityConferenceBindingW600dpLandImpl;
import gov.va.vamf.vavideoconnect.databinding.PatientEntryLocationDetailsBindingImpl;
import gov.va.vamf.vavideoconnect.databinding.PatientEntryLocationDetailsBindingW600dpImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYCONFERENCE = 1;

  private static final int LAYOUT_PATIENTENTRYLOCATIONDETAILS = 2;

  /**
   * Maps R.layout ids to the local constants 1 and 2. SparseIntArray.get returns 0 for an absent
   * key, which is why both getDataBinder methods test for a value above 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_conference, LAYOUT_ACTIVITYCONFERENCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.patient_entry_location_details, LAYOUT_PATIENTENTRYLOCATIONDETAILS);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout other than the two known ones gives 0, skips the switch and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag holds the resource folder and the file name, so one layout id can stand for
      // several configuration variants.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCONFERENCE: {
          // Example: the tag layout-w600dp-land/activity_conference_0 fails this test and matches
          // the next one, giving the W600dpLand binding. The tags are distinct strings, so the
          // order of the tests does not change the result.
          if ("layout-land/activity_conference_0".equals(tag)) {
            return new ActivityConferenceBindingLandImpl(component, view);
          }
          if ("layout-w600dp-land/activity_conference_0".equals(tag)) {
            return new ActivityConferenceBindingW600dpLandImpl(component, view);
          }
          if ("layout/activity_conference_0".equals(tag)) {
            return new ActivityConferenceBindingImpl(component, view);
          }
          if ("layout-w600dp/activity_conference_0".equals(tag)) {
            return new ActivityConferenceBindingW600dpImpl(component, view);
          }
          // A known layout with an unrecognised tag throws instead of returning null.
          throw new IllegalArgumentException("The tag for activity_conference is invalid. Received: " + tag);
        }
        case  LAYOUT_PATIENTENTRYLOCATIONDETAILS: {
          if ("layout/patient_entry_location_details_0".equals(tag)) {
            return new PatientEntryLocationDetailsBindingImpl(component, view);
          }
          if ("layout-w600dp/patient_entry_location_details_0".equals(tag)) {
            return new PatientEntryLocationDetailsBindingW600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for patient_entry_location_details is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * A null or empty array returns null before any lookup. For a known layout it only checks that
   * the first view has a tag, so every path that does not throw ends in null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null and unknown tags both give 0. For example, layout/patient_entry_location_details_0
    // gives R.layout.patient_entry_location_details.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id other than 0 and 1.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Returns a one-element list holding the androidx base adapters mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(6);

    static {
      // Four tags point to activity_conference and two to patient_entry_location_details.
      // getDataBinder compares against exactly these tags.
      sKeys.put("layout-land/activity_conference_0", R.layout.activity_conference);
      sKeys.put("layout-w600dp-land/activity_conference_0", R.layout.activity_conference);
      sKeys.put("layout/activity_conference_0", R.layout.activity_conference);
      sKeys.put("layout-w600dp/activity_conference_0", R.layout.activity_conference);
      sKeys.put("layout/patient_entry_location_details_0", R.layout.patient_entry_location_details);
      sKeys.put("layout-w600dp/patient_entry_location_details_0", R.layout.patient_entry_location_details);
    }
  }
}
