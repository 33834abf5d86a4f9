package gov.va.vamf.vavideoconnect.ui.videoconference

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.CallServiceCallBacks
import gov.va.vamf.vavideoconnect.services.videoconference.ChatAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.ChatMessage
import gov.va.vamf.vavideoconnect.services.videoconference.ParticipantsAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ConferenceActivity : Hilt_ConferenceActivity(), CallServiceCallBacks, CoroutineScope {

    private var callService: CallService? = null

    private lateinit var chatAdapter: ChatAdapter

    private lateinit var chatView: RecyclerView

    private lateinit var participantsListView: RecyclerView

    private val fm: FragmentManager = supportFragmentManager

    private fun setupParticipantAndChatViews() {
        participantsListView = binding.participantsList
        participantsListView.layoutManager = LinearLayoutManager(this)

        // isHost is passed as a lambda so the adapter reads the current host state each time, not
        // the value at setup.
        participantsAdapter = ParticipantsAdapter(applicationContext, fm,  vm.directChatEnabled,  vm.myUUID, { vm.isHost} )
        participantsListView.adapter = participantsAdapter
        participantsListView.itemAnimator = null

        // Admit-all runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        participantsAdapter.setAdmitAll { lifecycleScope.launch { admitAllParticipants(this@ConferenceActivity)} }
         participantsAdapter.setAdmit {uuid -> callService?.unlockParticipant(uuid) }
        participantsAdapter.setReject { uuid ->
            callService?.hostDisconnectParticipant(uuid) { isSuccess ->
                when(isSuccess){
                    true -> participantsAdapter.notifyItemRemoved(participantsAdapter.participantManager.size)
                    else -> openPexipApiErrorDialog(
                        getString(
                            R.string.pexip_event_error_dialog_message,
                            getString(R.string.pexip_event_diconnect_participant)
                        )
                    )
                }
            }
        }

        participantsAdapter.setSetAdmitAllActive {activated -> vm.isAdmitAllActive = activated}
        // This is also a lambda, so the adapter always sees the latest vm.isAdmitAllActive.
        participantsAdapter.setAdmitAllActive { vm.isAdmitAllActive }

        directChatViewModal.open.observe(this) {

            val pos = vm.participantManager.indexOf(it)

            // indexOf gives -1 when the participant is not in the list; only rows that exist are
            // refreshed.
            if (pos > -1) {
                participantsAdapter.notifyItemChanged(pos)
            }
        }


        chatView = binding.chat

        chatView.layoutManager = LinearLayoutManager(this)
        chatAdapter = ChatAdapter(vm.chatMessages)
        chatView.adapter = chatAdapter

        binding.chatEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendChatMessage()
                // Returning true consumes the send action so the keyboard does not handle it
                // again.
                true
            } else {
                false
            }
        }

        binding.sendChatBtn.setOnClickListener {
            sendChatMessage()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun addChatMessage(chatMessage: ChatMessage) {
        // The append, the adapter notify and the scroll run together in one coroutine, so the
        // adapter never sees a list size it was not told about.
        launch {
            vm.chatMessages.add(chatMessage)
            // Messages are only appended, so the new row is always the last index.
            chatAdapter.notifyItemInserted(vm.chatMessages.size - 1)

            // In landscape with the side panel closed the chat is hidden, so unread messages are
            // counted instead of scrolled to. If missedChats is null it stays null.
            if (vm.inLandscape && !vm.sidePanelOpen) {
                vm.missedChats.value = vm.missedChats.value?.plus(1)
            } else {
                chatView.scrollToPosition(vm.chatMessages.size - 1)
            }
        }
    }

    private fun sendChatMessage() {
        val chatEditText = binding.chatEditText
        // Trimming stops blank or whitespace-only messages from being sent.
        val text = chatEditText.text.toString().trim()

        if (text.isNotEmpty()) {

            callService?.sendMessage(text) { isSuccess ->
                when (isSuccess) {
                    true -> {
                        // If myUUID is null, the sent message is not echoed locally and the input
                        // is not cleared.
                        val myUUID = vm.myUUID ?: return@sendMessage
                        addChatMessage(ChatMessage(myUUID, "You", text))
                        chatEditText.announceForAccessibility(getString(R.string.chat_sent))
                        // The text is cleared only after a successful send, so a failed message
                        // stays in the box to retry.
                        chatEditText.text.clear()
                    }

                    false -> {
                        openPexipApiErrorDialog(
                            getString(
                                R.string.pexip_event_error_dialog_message,
                                getString(R.string.pexip_event_send_chat)
                            )
                        )
                    }
                }
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private fun sidePanelSetup() {

        // Resetting the offset means a MOVE without an earlier DOWN uses a zero offset.
        vm.sidePanelDraggableYDelta = 0

        binding.draggableSeparator?.setOnTouchListener { view, event ->
            val y = event.rawY.toInt()
            val sidePanel = binding.sidePanel

            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    val lParams = view.layoutParams as RelativeLayout.LayoutParams
                    // Stores the distance between the finger and the current margin, so the
                    // separator does not jump to the finger. For example, y = 600 with
                    // bottomMargin 200 gives a delta of 400.
                    vm.sidePanelDraggableYDelta = y - lParams.bottomMargin
                }

                MotionEvent.ACTION_MOVE -> {
                    if (sidePanel != null) {

                        // The drag only applies while y is more than 50 px above the panel bottom
                        // and at least 150 px below its top.
                        val dragAreaLowBounds = y < sidePanel.bottom - 50
                        val dragAreaHighBounds = y >= sidePanel.top + 150

                        if (dragAreaLowBounds && dragAreaHighBounds) {
                            val lParams = view.layoutParams as RelativeLayout.LayoutParams

                            lParams.bottomMargin = y - vm.sidePanelDraggableYDelta
                            // With y = 650 and delta 400, bottomMargin is 250 and topMargin is
                            // -250. Equal and opposite margins move the view without changing its
                            // height.
                            lParams.topMargin = -(lParams.bottomMargin)

                            view.layoutParams = lParams
                            // A zero duration applies the translation at once, so the separator
                            // follows the finger.
                            view.animate()
                                .translationY((y - vm.sidePanelDraggableYDelta).toFloat())
                                .setDuration(0)
                        }
                    }
                }
            }

            binding.sidePanel?.invalidate()
            // Every event is consumed so that MOVE events keep arriving after DOWN.
            true
        }


        binding.hideShowSidePanelBtn?.setOnClickListener {
            // Opening or closing the panel changes where the other controls sit, so each one is
            // updated.
            vm.sidePanelOpen = !vm.sidePanelOpen
            updateSidePanel()
            updateSilentSignalButton(resources.configuration)
            updateChangeLayoutButton(resources.configuration)
            updateLiveCaptionLayout()
            updateStopShareButton()
        }
    }

    private fun updateSilentSignalButton(config: Configuration) {
        //update button layout
        when(vm.isHost || !vm.isStarted || !vm.signalEnabled) {
            true -> {
                binding.signalButtonLayout.visibility = View.GONE
                binding.signalButtonLayoutUndocked?.visibility = View.GONE
            }
            false -> {
                // The docked button is used in portrait or when the side panel is open. Otherwise
                // the undocked one is shown.
                when (vm.sidePanelOpen || config.orientation == Configuration.ORIENTATION_PORTRAIT){
                    true -> {
                        binding.signalButtonLayout.visibility = View.VISIBLE
                        binding.signalButtonLayoutUndocked?.visibility = View.GONE
                        vm.isDocked = true
                        // Listeners are attached again because the visible button variant may have
                        // just changed.
                        setSignalListener()
                        setInfoListener()
                    }
                    false -> {
                        binding.signalButtonLayout.visibility = View.GONE
                        binding.signalButtonLayoutUndocked?.visibility = View.VISIBLE
                        vm.isDocked = false
                        setSignalListener()
                        setInfoListener()
                    }
                }
            }
        }
    }

    /**
     * Handles updating the description of the more options mobile menu based on host or
     * guest status.
     */
    private fun updateMoreControlButtonDescription() {
        if(vm.isHost) {
            binding.callToolbar.moreControlBtn.contentDescription =
                resources.getString(R.string.open_host_controls_menu)

        } else {
            binding.callToolbar.moreControlBtn.contentDescription =
                resources.getString(R.string.open_guest_actions_menu)
        }
    }


    /**
     * Attaches an information button to the current version of the silent signal button to launch
     * a dialog providing information on how to use the silent signal button.
     */
    private fun setInfoListener() {

        if(vm.isDocked) {
            binding.silentSignalGuest?.infoBtn?.setOnClickListener {
                showSignalInfoDialog()
            }
        } else {
            binding.silentSignalGuestUndocked?.infoBtn?.setOnClickListener {
                showSignalInfoDialog()
            }
        }
    }

    /**
     * Determines which setup to use depending on if TalkBack is enabled on the guest device
     * and then attaches the appropriate listener to the button.
     */
    private fun setSignalListener() {

        when(vm.isAccessibilityEnabled) {
            true -> {
                setTalkBackClickListener()
            }
            false -> {
                setPressAndHoldListener()
            }
        }

    }

    /**
     * Attaches TalkBack variant of a single click listener to the proxy button view layered
     * over the pressable silent signal button for better accessibility.
     */
    private fun setTalkBackClickListener() {
        // Clears the press-and-hold touch listeners from both button variants before
        // attaching the click listener to the current one.

        val binding = if(vm.isDocked){
            this.binding.silentSignalGuest
        } else {
            this.binding.silentSignalGuestUndocked
        }


        this.binding.silentSignalGuest.silentSignalButtonArea.setOnTouchListener(null)

        this.binding.silentSignalGuestUndocked?.silentSignalButtonArea?.setOnTouchListener(null)

        binding?.silentSignalButtonArea?.setOnClickListener {
            launch { onTalkBackSignal() }

        }
    }

}
