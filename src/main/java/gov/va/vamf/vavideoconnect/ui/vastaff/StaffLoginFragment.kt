/*
 * Runs a staff sign-in screen that collects a room address, PIN and display name, checks them, and
 * passes them to ConnectService.connect. The fields can be filled in three ways: from fragment
 * arguments, from a room picked in the history list, or emptied by a clear event. All three go
 * through the activity-scoped StaffLoginViewModel, whose conference, pin, name and vmrs values
 * this fragment both reads and writes. Click and focus listeners are removed in onStop and
 * attached again in onResume. Coroutines launched here run in the fragment's own MainScope; its
 * children are cancelled with the view and the scope itself ends in onDestroy.
 */
package gov.va.vamf.vavideoconnect.ui.vastaff

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.entities.VmrHistory
import gov.va.vamf.vavideoconnect.data.model.Appointment
import gov.va.vamf.vavideoconnect.databinding.StaffLoginFragmentBinding
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.ui.videoconference.GenericDialog
import gov.va.vamf.vavideoconnect.utils.ConnectService
import gov.va.vamf.vavideoconnect.utils.DataSourceStatus
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.disableEmoji
import gov.va.vamf.vavideoconnect.utils.focus
import gov.va.vamf.vavideoconnect.utils.getVeteranCrisisLineText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class StaffLoginFragment : Hilt_StaffLoginFragment(), CoroutineScope by MainScope() {
    var binding by autoCleared<StaffLoginFragmentBinding>()
        private set
    /**
     * Scoped to the host activity, so values written here outlive this fragment's view and are
     * shared with other fragments of that activity.
     */
    private val viewModel: StaffLoginViewModel by activityViewModels()
    private var appointment: Appointment? = null
    /**
     * Replaced only by a non-empty successful load, and emptied in place when a clear event
     * arrives.
     */
    private var vmrHistory = ArrayList<VmrHistory>()
    private var saveToVmrHistory = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = StaffLoginFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.veteranCrisisHelp.crisisLineBtn.text = requireActivity().getVeteranCrisisLineText()
        binding.nameInput.disableEmoji(requireContext())
        observeVmrHistory()
        setListeners()
        setTextFields()
        observeVMRSelected()
        observeClearVMREvent()
    }

    private fun setListeners() {
        // The hint change waits 200 ms in a coroutine, and onDestroyView cancels pending children,
        // so a delayed write never reaches a view that is gone.
        binding.roomInput.setOnFocusChangeListener { _, hasFocus ->
            launch {
                delay(200)
                binding.roomInput.hint =
                    if (hasFocus)
                        getString(R.string.transfer_dialog_room_hint)
                    else
                        null
            }
        }
        binding.historyVMR.setOnClickListener {
            openVmrHistory()
        }
        binding.connectBtn.setOnClickListener {
            startConferenceActivity()
        }

    }

    /**
     * From here until the next onResume the three views have no listeners. On first display,
     * onViewCreated and onResume both call setListeners, and the second call replaces the first.
     */
    override fun onStop() {
        super.onStop()
        binding.roomInput.onFocusChangeListener = null
        binding.historyVMR.setOnClickListener(null)
        binding.connectBtn.setOnClickListener(null)
    }

    override fun onResume() {
        super.onResume()
        setListeners()
    }

    override fun onDestroyView() {
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    private fun setTextFields() {
        val args = arguments
        var isVMR = false
        args?.let {
            // Keys are string resources, and a missing key gives an empty string. With no
            // arguments, the view model keeps its earlier values, which are then copied into the
            // boxes below.
            viewModel.conference = args.getString(getString(R.string.room)) ?: ""
            viewModel.pin = args.getString(getString(R.string.pin)) ?: ""
            viewModel.name = args.getString(getString(R.string.name)) ?: ""
            // A true flag makes the screen try to connect at once with the values just loaded, so
            // the usual checks still apply.
            isVMR = args.getBoolean(getString(R.string.testVMR))
            appointment = args.getParcelable(getString(R.string.appointment))
        }
        if (view != null) {
            binding.roomInput.setText(viewModel.conference)
            binding.pinInput.setText(viewModel.pin)
            binding.nameInput.setText(viewModel.name)
            saveToVmrHistory = true
        }
        if (isVMR) {
            startConferenceActivity()
        }
    }

    private fun observeVmrHistory() {
        viewModel.vmrHistory().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                DataSourceStatus.Status.SUCCESS -> {
                    // Null or empty successful results leave the previous list in place, and other
                    // statuses are ignored.
                    if (result.data != null && result.data!!.isNotEmpty()) {
                        vmrHistory = ArrayList(result.data!!)
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun openVmrHistory() {
        (activity as MainActivity).openVRMHistory()
        // Hands the same list object to the view model before the history fragment opens.
        viewModel.vmrs = vmrHistory
        val fragmentManager = parentFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Adding the transaction to the back stack under "VMRHistory" means Back removes the
        // history fragment and returns to this screen.
        fragmentTransaction.replace(R.id.clearVMRHistoryFrame, ClearVMRHistoryFragment())
            .addToBackStack("VMRHistory")
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        fragmentTransaction.commit()
    }

    private fun observeVMRSelected() {
        // Writes both the view model and the text boxes, keeping them in step, because
        // setTextFields refills the boxes from the view model.
        viewModel.vmrLiveData.observe(viewLifecycleOwner, {
            viewModel.conference = it.conference
            viewModel.pin = it.pin
            viewModel.name = it.name
            binding.roomInput.setText(it.conference)
            binding.pinInput.setText(it.pin)
            binding.nameInput.setText(it.name)
            binding.historyVMR.focus()
        })
    }

    private fun observeClearVMREvent() {
        viewModel.clearVMREvent.observe(viewLifecycleOwner, { fromDialog ->
            if (fromDialog) {
                vmrHistory.clear()
                viewModel.conference = ""
                viewModel.pin = ""
                viewModel.name = ""
                binding.roomInput.setText("")
                binding.pinInput.setText("")
                binding.nameInput.setText("")
                binding.historyVMR.focus()
            }
        })
    }

    private fun startConferenceActivity() {
        val conference = binding.roomInput.text.toString()
        val pin = binding.pinInput.text.toString()
        val name = binding.nameInput.text.toString()
        // Blank checks and the address pattern use trimmed copies, but the untrimmed text is what
        // gets sent. A room such as "room123" fails the pattern and opens the error dialog.
        if (conference.trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(conference.trim())
                .matches() || pin.trim().isEmpty() || name.trim().isEmpty()
        ) {
            connectErrorDialog()
        } else {
            // saveToVmrHistory is set true in setTextFields and passed through unchanged.
            ConnectService.connect(
                requireActivity(),
                conference,
                pin,
                name,
                appointment,
                saveToVmrHistory
            )
        }
    }

    private fun connectErrorDialog() {
        // Uses the same title, message and OK label for every failed check, shown with the
        // "ConferenceErrorDialog" tag.
        val dialog = GenericDialog()
        dialog.title = getString(R.string.conference_connect_error_dialog_title)
        dialog.content = getString(R.string.stafftab_error_message)
        dialog.positiveButton = getString(R.string.transfer_dialog_ok)
        dialog.show(parentFragmentManager, "ConferenceErrorDialog")
    }
}
