/*
 * Shows the patient welcome screen, with the crisis-line button label and a button for connecting
 * Bluetooth. Tapping that button checks the runtime Bluetooth grants. If they pass, it starts
 * BluetoothActivity. Otherwise it shows a GenericDialog flagged as the must-enable-Bluetooth
 * prompt. The binding is auto-cleared, so it can be touched only while the view exists.
 */
package gov.va.vamf.vavideoconnect.ui.patient

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import gov.va.vamf.vavideoconnect.databinding.PatientWelcomeFragmentBinding
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothActivity
import gov.va.vamf.vavideoconnect.ui.videoconference.GenericDialog
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.getVeteranCrisisLineText

class PatientWelcomeFragment : Fragment() {

  /**
   * Only hasBluetoothPermissions reads this list. This fragment checks the grants but never
   * requests them.
   */
  private val bluetoothPermissions = arrayOf( android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT,
    android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION)

  private var binding: PatientWelcomeFragmentBinding by autoCleared()
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = PatientWelcomeFragmentBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The button label comes from the activity-level helper and is set once, each time the view is
    // created.
    binding.veteranCrisisHelp.crisisLineBtn.text = requireActivity().getVeteranCrisisLineText()

    binding.connectBluetoothBtn.setOnClickListener {
      openBluetoothConnect()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // Forces the text view to redraw after a configuration change. This reads the binding, so it
    // needs the view to be alive at that moment.
    binding.haveAppointmentText.invalidate()
  }

  private fun openBluetoothConnect() {
    // Starting BluetoothActivity and showing the prompt are mutually exclusive. A single failed
    // grant sends the tap to the prompt.
    if (hasBluetoothPermissions(requireContext())) {
      val intent = Intent(activity, BluetoothActivity::class.java)
      requireActivity().startActivity(intent)
    } else {
      openMustEnableBluetoothDialog(parentFragmentManager)
    }
  }

  /**
   * Returns true when every listed permission passes. BLUETOOTH and ACCESS_FINE_LOCATION are
   * skipped, so the result depends only on the CONNECT and SCAN grants. Below Android 12 those
   * permissions do not exist, so the check passes.
   */
  private fun hasBluetoothPermissions(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return bluetoothPermissions.all { permission ->
      if (permission != android.Manifest.permission.BLUETOOTH && permission != android.Manifest.permission.ACCESS_FINE_LOCATION) {
        // all stops at the first entry that returns false. For example, if CONNECT is granted and
        // SCAN is not, the result is false.
        ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
      } else {
        true
      }
    }
  }

  //display the alert dialog asking the user to enable bluetooth
  private fun openMustEnableBluetoothDialog(fm: FragmentManager) {
    val connectType = GenericDialog()
    connectType.callbacks = object: GenericDialog.Callbacks {
      // Left empty, so the positive button adds no behavior of its own from this fragment.
      override fun positiveBehavior() {
      }

      override fun negativeBehavior() {
        // Defers to the default body that the Callbacks interface defines.
        super.negativeBehavior()
      }
    }
    // The flag is set before show, so the dialog already has it when it builds itself.
    connectType.isMustEnableBluetoothDialog = true
    // The tag identifies this dialog inside the parent fragment manager.
    connectType.show(fm, "MustEnableBluetooth")
  }
}
