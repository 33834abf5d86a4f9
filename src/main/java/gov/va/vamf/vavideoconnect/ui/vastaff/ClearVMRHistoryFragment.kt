/*
 * Lists the VMR history held by the activity-scoped StaffLoginViewModel and lets the user pick an
 * entry or clear them all. Picking posts the entry to vmrLiveData and removes this fragment 100 ms
 * later through its own fragment transaction. The class is its own MainScope coroutine scope,
 * which onDestroy cancels. Both removal and destruction call MainActivity.closeVMRHistory, so the
 * host must be a MainActivity.
 */
package gov.va.vamf.vavideoconnect.ui.vastaff

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.entities.VmrHistory
import gov.va.vamf.vavideoconnect.databinding.ClearVmrHistoryFragmentBinding
import gov.va.vamf.vavideoconnect.ui.MainActivity
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.setDivider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ClearVMRHistoryFragment : Hilt_ClearVMRHistoryFragment(),
    VMRHistorySelectCallback, CoroutineScope by MainScope() {


    /**
     * Activity-scoped, so the posted selection and the cleared list are seen by other screens of
     * the same activity.
     */
    private val viewModel: StaffLoginViewModel by activityViewModels()
    private var binding by autoCleared<ClearVmrHistoryFragmentBinding>()
    private lateinit var adapter: VMRHistoryAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ClearVmrHistoryFragmentBinding.inflate(inflater, container, false)

        //VMR history list
        binding.vmrRecord.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setDivider(R.drawable.recycler_view_divider)
        }

        // The adapter holds viewModel.vmrs itself, so later changes to that list show up only
        // after the adapter is notified.
        adapter = VMRHistoryAdapter(viewModel.vmrs).apply {
            setVMRHistorySelectCallback(this@ClearVMRHistoryFragment)
        }
        binding.vmrRecord.adapter = adapter
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
    }

    override fun onSelect(vmrHistory: VmrHistory) {
        viewModel.vmrLiveData.postValue(vmrHistory)

        // If the fragment is destroyed before the 100 ms pass, cancel() in onDestroy drops this
        // pending dismiss.
        launch {
            delay(100)
            dismiss()
        }
    }

    override fun onDestroy() {
        // The scope is cancelled before the fragment is torn down, so no launched coroutine
        // outlives it.
        cancel()
        super.onDestroy()
        (activity as MainActivity).closeVMRHistory()
    }

    private fun setListeners() {
        binding.dismissVMR.setOnClickListener {
            dismiss()
        }

        binding.clearVMR.setOnClickListener {
            viewModel.clearVmrHistory()
            // The list the adapter shows is emptied in place as well; notifyDataSetChanged redraws
            // every row because all of them are gone.
            viewModel.vmrs.clear()
            adapter.notifyDataSetChanged()
        }
    }

    private fun dismiss() {
        (activity as MainActivity).apply {
            // A plain commit requires that the activity has not yet saved its state.
            supportFragmentManager.beginTransaction()
                .remove(this@ClearVMRHistoryFragment)
                .commit()
            // Removing the fragment also leads to onDestroy, which calls closeVMRHistory again.
            closeVMRHistory()
        }
    }
}
