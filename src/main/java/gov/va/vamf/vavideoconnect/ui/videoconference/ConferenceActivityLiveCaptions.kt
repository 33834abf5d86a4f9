/*
 * Drives live captions during a conference: it polls the call service to learn whether captions
 * exist, then wires the closed-caption toggle, the caption overlay and the tabbed caption history
 * panel. Incoming captions go through onLiveCaptionThrottle, which lazily builds an
 * ActivityThrottle, then through onLiveCaptions, which merges them with vm.finalCaptions and trims
 * old lines. Final captions are also appended to vm.ccHistory and shown by the history adapter.
 * State is shared through vm (enabled flag, caption buffer, history list, font size, throttle),
 * and setupCCHistoryView must run before any history insert or font change, since those use
 * ccHistoryAdapter and ccHistoryView.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.text.method.ScrollingMovementMethod
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import gov.va.mobile.vamf.pulse.client.LogLevel
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.videoconference.CCHistoryAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.CCMessage
import gov.va.vamf.vavideoconnect.utils.ActivityThrottle
import gov.va.vamf.vavideoconnect.utils.viewInvisible
import gov.va.vamf.vavideoconnect.utils.viewVisible
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun ConferenceActivity.setupLiveCaptioning() {
    // Ask for the conference status up to three times, five seconds apart, until it answers
    launch {
        var i = 0
        var keepGoing = true
        // Only a non-null answer clears keepGoing, so a null answer or a null callService still
        // costs a five-second wait and one of the three tries.
        while (keepGoing && i < 3) {
            callService
                ?.conferenceStatus { isLiveCaptionAvailable ->
                    isLiveCaptionAvailable?.let {
                        vm.isLiveCaptionsAvailable = isLiveCaptionAvailable // show CC button
                        if (isLiveCaptionAvailable) {
                            setupCCBtn()
                            setupCCHistoryView()
                        }
                        keepGoing = false
                    }
                }
            delay(5000L)
            i++
        }
    }
}

internal fun ConferenceActivity.setupLiveCaptionsView(){
    binding.liveCaptions.movementMethod = ScrollingMovementMethod()
}

internal fun ConferenceActivity.setupCCHistoryView() {
    ccHistoryView = binding.ccHistoryView.ccHistory

    ccHistoryView.layoutManager = LinearLayoutManager(this)

    ccHistoryAdapter = CCHistoryAdapter(ccHistory = vm.ccHistory, fontSize = vm.ccFontSize)
    ccHistoryView.adapter = ccHistoryAdapter
    ccHistoryView.itemAnimator = null
}

internal fun ConferenceActivity.setupCCBtn() {
    // Does nothing unless captions were reported available, so the button keeps whatever
    // visibility the layout gave it.
    if (vm.isLiveCaptionsAvailable) {
        binding.callToolbar.toggleCCBtn.apply {
            visibility = View.VISIBLE

            // Syncs the icon with the current enabled state before any click, e.g. when captions
            // were already on.
            toggleCCBtn()

            setOnClickListener {
                vm.isLiveCaptionsEnabled = !vm.isLiveCaptionsEnabled

                // Builds event names "android_enablecaption" or "android_disablecaption" and log
                // text "enabled" or "disabled".
                val action = if (vm.isLiveCaptionsEnabled) "enable" else "disable"
                vm.pulse
                    .onEvent("android_${action}caption")
                    .log(LogLevel.INFO, "Live captions are ${action}d for conference: ${vm.conference}")


                toggleCCBtn()
                showHideLiveCaption()
            }
        }
    }
}

internal fun ConferenceActivity.toggleCCBtn() {
    if (vm.isLiveCaptionsEnabled) {
        binding.callToolbar.toggleCCBtn.apply {
            setImageResource(R.drawable.ic_cc_active)
            contentDescription = getString(R.string.disable_live_captioning)
            // The tag holds the drawable id, so the shown icon can be read back from the view.
            tag = R.drawable.ic_cc_active
        }
    }
    else {
        binding.callToolbar.toggleCCBtn.apply {
            setImageResource(R.drawable.ic_cc_inactive)
            contentDescription = getString(R.string.enable_live_captioning)
            tag = R.drawable.ic_cc_inactive
        }
    }
}

internal fun ConferenceActivity.showHideLiveCaption() {
    // Without a participant id neither branch runs, so the toggle changes only the flag and icon.
    vm.myUUID?.let {uuid ->
        if (vm.isLiveCaptionsEnabled) {
            callService?.showLiveCaptions(uuid)
            updateCCHistoryView(true)
        } else {
            callService?.hideLiveCaptions(uuid)
            // Clearing the buffer means captions start from empty when re-enabled.
            vm.finalCaptions.setLength(0)
            // Dropping the throttle makes the next caption build a fresh one from the current
            // consul settings.
            disableClosedCaptioning()
            updateCCHistoryView(false)
        }
    }
}

internal fun ConferenceActivity.updateCCHistoryView(enable: Boolean) {
    with(binding){
        if (enable) {
            ccHistoryView.wrapper.visibility = View.VISIBLE
            ccHistoryViewGuide.visibility = View.VISIBLE

            showParticipantListAndChatView(false)

            (ccHistoryView.ccHistoryTab.tag as? TabLayout.OnTabSelectedListener)?.let {
                ccHistoryView.ccHistoryTab.removeOnTabSelectedListener(it)
            }
            val tabListener = object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {}
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Tab 0 shows participants and chat; tab 1 shows the caption history.
                    when (tab.position) {
                        0 -> {
                            showParticipantListAndChatView(true)
                            vm.isCCHistoryVisible = false
                            toggleCCHistoryChatNotifier()
                        }
                        1 -> {
                            showCCHistoryView(true)
                            vm.isCCHistoryVisible = true
                        }
                    }
                }
            }
            ccHistoryView.ccHistoryTab.tag = tabListener
            ccHistoryView.ccHistoryTab.addOnTabSelectedListener(tabListener)

            updateCCFontResizeBtn()

            ccHistoryView.ccFontResizeBtn.setOnClickListener {
                // nextFontSize gives the size after the current one; it is saved in vm so a
                // rebuilt adapter starts from it.
                vm.ccFontSize = ccHistoryAdapter.nextFontSize()

                launch {
                    updateCCFontResizeBtn()
                    if (vm.ccHistory.size > 0) {
                        this@updateCCHistoryView.ccHistoryView.smoothScrollToPosition(vm.ccHistory.size - 1)
                    }
                }
            }
        } else {
            with(binding) {
                // Returns the panel to the chat tab so it does not reopen on history.
                ccHistoryView.ccHistoryTab.getTabAt(0)?.select()

                liveCaptions.visibility = View.GONE

                ccHistoryView.wrapper.visibility = View.INVISIBLE
                ccHistoryViewGuide.visibility = View.GONE

                subHeader.visibility = View.VISIBLE
                // chatView and draggableSeparator are nullable and only shown in landscape,
                // matching showParticipantListAndChatView.
                if (vm.inLandscape) {
                    chatView?.visibility = View.VISIBLE
                    draggableSeparator?.visibility = View.VISIBLE
                }
                vm.isCCHistoryVisible = false
                toggleCCHistoryChatNotifier()
            }
        }
    }
}

private fun ConferenceActivity.updateCCFontResizeBtn() {
    // The accessibility text names the current size using the adapter's font-size description.
    binding.ccHistoryView.ccFontResizeBtn.contentDescription = getString(R.string.cc_resize_btn_accessible_message, ccHistoryAdapter.fontSize.description)
}

private fun ConferenceActivity.showParticipantListAndChatView(animated: Boolean) {
    with(binding) {
        subHeader.viewVisible(animated)
        ccHistoryView.ccHistory.viewInvisible(animated)
        ccHistoryView.ccFontResizeBtn.viewInvisible(animated)
        if (vm.inLandscape) {
            chatView?.viewVisible(animated)
            draggableSeparator?.viewVisible(animated)
        }
    }
}

private fun ConferenceActivity.showCCHistoryView(animated: Boolean) {
    with(binding) {
        subHeader.viewInvisible(animated)
        ccHistoryView.ccHistory.viewVisible(animated)
        ccHistoryView.ccFontResizeBtn.viewVisible(animated)
        if (vm.inLandscape){
            chatView?.viewInvisible(animated)
            draggableSeparator?.viewInvisible(animated)
        }

        if(vm.ccHistory.size > 0) {
            // Scrolls to the newest entry, e.g. index 4 when five captions are stored.
            launch { ccHistoryView.ccHistory.smoothScrollToPosition(vm.ccHistory.size - 1) }
        }
    }
}

internal fun ConferenceActivity.updateLiveCaptionLayout() {
    // The caption area takes 50% of the constrained width with the side panel open and 75% without
    // it.
    if (vm.sidePanelOpen) {
        binding.liveCaptionsLayout.apply {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                matchConstraintPercentWidth = 0.50f
            }
        }
    } else {
        binding.liveCaptionsLayout.apply {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                matchConstraintPercentWidth = 0.75f
            }
        }
    }
}

internal fun ConferenceActivity.disableClosedCaptioning() {
    vm.closedCaptionsThrottle?.cancel()
    vm.closedCaptionsThrottle = null
}

internal fun ConferenceActivity.onLiveCaptionThrottle(liveCaptions: String, isFinal: Boolean) {
    // Final captions, or any caption while the overlay is hidden, ask the throttle to run
    // immediately so the first text and finished sentences are not held back.
    val callImmediately = isFinal || (binding.liveCaptions.visibility != View.VISIBLE)

    // The throttle is built lazily from the consul's debounce, throttle and inactivity timings and
    // lives until disableClosedCaptioning clears it.
    if (vm.closedCaptionsThrottle == null) {
        val consul = vm.closedCaptionsConsul
        vm.closedCaptionsThrottle = ActivityThrottle(this).apply {
            delayTimeout = consul.debounce
            throttleTimeout = consul.throttle
            activityTimeout = consul.inactive
        }
    }

    vm.closedCaptionsThrottle?.next(callImmediately) { onLiveCaptions(liveCaptions, isFinal) }
}

internal fun ConferenceActivity.onLiveCaptions(liveCaptions: String, isFinal: Boolean) {
    // Only the visibility change is sent to the main dispatcher; the text update below runs on the
    // calling thread.
    MainScope().launch(Dispatchers.Main) {
        (binding.liveCaptions).apply {
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
        }
    }
    // A final caption is appended to vm.finalCaptions and the builder itself is shown; a partial
    // one is shown after the final text without being stored. E.g. with "A" stored, final "B"
    // gives buffer "A\nB", then partial "C" shows "A\nB\nC" while the buffer stays "A\nB".
    val displayCaptions: CharSequence = if (isFinal) {
        vm.finalCaptions.apply {
            if (isNotEmpty()) append("\n").append(liveCaptions)
            else append(liveCaptions)

            val record = CCMessage(Instant.now(), liveCaptions)
            addCCHistory(record)
        }
    } else {
        vm.finalCaptions.run {
            if (isNotEmpty()) {
                "${this@run}\n$liveCaptions"
            } else {
                liveCaptions
            }
        }
    }
    // Saves a String copy, since displayCaptions may be the mutable buffer.
    vm.currentCaptions = displayCaptions.toString()


    with(binding.liveCaptions) {
        text = displayCaptions
        // Keep the newest lines in view and drop the oldest final line once the text grows too long
        post {
            val count = lineCount
            if (count > 2) {
                // getLineTop(count) is the bottom of the last line, so subtracting the view height
                // aligns the last line with the bottom, plus 12 pixels; e.g. bottom 300 and height
                // 200 scroll to 112.
                scrollTo(0, layout.getLineTop(count) - height + 12)
            }
            if (count > 3) {
                val lineStart = layout.getLineStart(0)
                val lineEnd = layout.getLineEnd(0)
                // The first line's range starts the displayed text, which begins with the buffer,
                // so this drops that line and its newline from the buffer; the shortened text only
                // shows on the next caption.
                vm.finalCaptions.delete(lineStart, lineEnd)
            }
        }
    }
}

internal fun ConferenceActivity.addCCHistory(ccMessage: CCMessage){
    launch {
        // Inserts at the end and reports that index to the adapter built from vm.ccHistory, then
        // scrolls to it.
        vm.ccHistory.add(ccMessage)
        ccHistoryAdapter.notifyItemInserted(vm.ccHistory.size - 1)
        ccHistoryView.smoothScrollToPosition(vm.ccHistory.size - 1)
    }
}

internal fun ConferenceActivity.toggleCCHistoryChatNotifier(){
    binding.ccHistoryView.ccHistoryTab.getTabAt(0)?.let {
        if (vm.isLiveCaptionsEnabled) {
            // The notifier icon marks the chat tab only while captions are on and the history tab
            // is showing.
            if (!it.isSelected) {
                it.setIcon(R.drawable.ic_chat_notifier)
            } else {
                it.setIcon(R.drawable.ic_chat)
            }
        } else {
            it.setIcon(R.drawable.ic_chat)
        }
    }
}
