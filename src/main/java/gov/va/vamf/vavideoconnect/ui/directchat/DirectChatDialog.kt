/*
 * Shows a full-screen, one-to-one chat with the participant whose uuid arrives in the fragment
 * arguments. It gets messages and participant data from a view model shared with the activity.
 * onCreateDialog must build the binding and the AlertDialog before onCreateView fills them in.
 * onStart wires the controls and registers LiveData observers: update refreshes the list or shows
 * a new-message banner, rename refreshes the heading, and disconnect locks the input. onDismiss
 * clears the active-chat state and opens the next queued chat, if there is one.
 */
package gov.va.vamf.vavideoconnect.ui.directchat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.DirectChatDialogBinding
import gov.va.vamf.vavideoconnect.utils.autoCleared
import gov.va.vamf.vavideoconnect.utils.disableEmoji
import gov.va.vamf.vavideoconnect.utils.isTablet
import gov.va.vamf.vavideoconnect.utils.onKeyboardListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class DirectChatDialog : DialogFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "DirectChatDialog"
    }

    private val viewModel: DirectChatViewModel by activityViewModels()
    private var binding: DirectChatDialogBinding by autoCleared()
    private lateinit var adapter: DirectChatMessageAdapter
    /**
     * True while the layout is in its keyboard-open arrangement, so adjustChatBoxLayout reacts
     * only when the keyboard state changes; a configuration change resets it.
     */
    private var keyboardOpened = false
    /**
     * onStart can run more than once for the same instance, so this flag keeps the observers and
     * the chatOpened entry from being added again.
     */
    private var observersAdded = false
    /**
     * Non-null while the 5-second banner-hide timer runs. A message arriving during that time
     * starts no new timer, so the banner hides 5 seconds after the first message.
     */
    internal var messageModalJob: Job? = null

    /**
     * Stays empty until arguments are read; the update observer ignores empty values.
     */
    private var uuid = ""
    private var name = ""
    private lateinit var dialog: AlertDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The binding is created here because the AlertDialog needs its root view; onCreateView
        // later returns that same root.
        binding = DirectChatDialogBinding.inflate(LayoutInflater.from(context))
        dialog = AlertDialog.Builder(requireContext(), R.style.fullScreenStyle)
            .setView(binding.root).create()
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Inside this block the name resolves to the fragment's cancelable flag, so the back
            // key does not dismiss the dialog and the close button is the way out.
            isCancelable = false
        }
        binding.chatEditText.disableEmoji(requireContext(), false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.setCanceledOnTouchOutside(false)

        arguments?.let {
            name = it.getString("name").toString()
            uuid = it.getString("uuid").toString()
        }

        // If the participant is known, its current name replaces the argument value, and its
        // unread count is cleared because its messages are now on screen.
        val client = viewModel.participantManager.find(uuid)
        if (client != null) {
            name = client.name
            client.resetUnreadMessageCount()
        }

        binding.directChatHeading.text = "Direct chat with: $name"

        // Marks this chat as the visible one, so newMessageNotification leaves this participant
        // out of its unread tally.
        viewModel.activeUser = uuid
        binding.directChatRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@DirectChatDialog.context)

            // The adapter gets its own list built from the participant's messages, or an empty
            // list if no participant matched.
            val messages = client?.getMessages()?.toMutableList() ?: mutableListOf()
            this@DirectChatDialog.adapter = DirectChatMessageAdapter(messages)
            adapter = this@DirectChatDialog.adapter
        }

        binding.chatEditText.onKeyboardListener {
            adjustChatBoxLayout(it)
        }

        // LiveData replays its latest value to a new observer. Setting an empty value, which the
        // update observer skips, stops an old message from being replayed when this dialog opens.
        viewModel.update.value = ""

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        binding.sendChatBtn.setOnClickListener {
            sendMessage()
        }

        binding.chatEditText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEND -> {
                    sendMessage()
                    true
                }

                else -> false
            }
        }

        binding.directChatCloseButton.setOnClickListener { dismiss() }

        // The update value is the uuid of the participant who has a new message. For this chat the
        // list is reloaded; for anyone else a banner appears.
        if (!observersAdded) viewModel.update.observe(this) {
            if (it == uuid && it.isNotEmpty()) {
                val client = viewModel.participantManager.find(uuid)
                if (client != null) {
                    adapter.messages = client.getMessages().toMutableList()
                    // Announces one item at the end, so it assumes exactly one message was
                    // appended since the last refresh.
                    adapter.notifyItemInserted(adapter.itemCount - 1)
                    scrollToBottom()
                }
            } else if (it.isNotEmpty()) {
                binding.newMessageNotificationModal.apply {
                    visibility = View.VISIBLE
                    newMessageNotification(it)
                    animate().alpha(1f)

                    if (messageModalJob == null) {
                        // Tied to the fragment's lifecycle, so the timer stops when the fragment
                        // is destroyed.
                        messageModalJob = lifecycleScope.launch {
                            delay(5000)
                            visibility = View.INVISIBLE
                            messageModalJob = null
                        }
                    }
                }
            }
        }

        // A rename for this participant updates the heading and rebinds the whole list, because
        // messages may show the old name.
        if (!observersAdded) viewModel.rename.observe(this) {
            val client = viewModel.participantManager.find(it)
            if (client != null && it == uuid) {
                name = client.name
                binding.directChatHeading.text = "Direct chat with: $name"

                adapter.messages = client.getMessages().toMutableList()
                adapter.notifyDataSetChanged()
            }
        }

        if (!observersAdded) viewModel.disconnect.observe(this) {
            // When this participant disconnects, sending is disabled and the input and button are
            // greyed out. The notice stays visible for the rest of the dialog's life.
            if (it == uuid) {
                binding.directChatDisconnectText.text = "$name has disconnected from the chat"
                binding.sendChatBtn.isEnabled = false
                binding.chatEditText.isEnabled = false
                binding.sendChatBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                binding.sendChatBtn.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray))
                binding.chatEditText.setTextColor(ContextCompat.getColor(requireContext(), R.color.medium_dark_grey))
                binding.chatEditText.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.off_white))
                binding.directChatDisconnectText.visibility = View.VISIBLE
            }
        }

        // Runs on every start, so reopening the dialog shows the newest message.
        scrollToBottom()

        binding.newMessageNotificationModal.visibility = View.INVISIBLE
        binding.newMessageCloseButton.setOnClickListener {
            binding.newMessageNotificationModal.visibility = View.INVISIBLE
        }

        if (!observersAdded) viewModel.chatOpened.add(uuid)
        observersAdded = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Clears the view-model state set in onCreateView and posts this uuid on open, so
        // observers there learn which chat closed.
        viewModel.activeUser = null
        viewModel.participantManager.resetUnreadMessageCount(uuid)
        viewModel.open.postValue(uuid)

        // Queued chat requests are handled first in, first out; each dismiss opens at most one, so
        // queued chats appear one after another.
        if (viewModel.queue.isNotEmpty()) {
            val queue = viewModel.queue.removeAt(0)

            val arguments = bundleOf(
                "uuid" to queue.uuid,
                "name" to queue.name,
            )

            val directChatDialog = DirectChatDialog().apply {
                this.arguments = arguments
            }

            directChatDialog.show(parentFragmentManager, "DirectChatDialog")
        }
    }

    override fun onResume() {
        super.onResume()

        setHeight()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A fresh inflate takes its layout params from the resources for the new configuration.
        // Only those params are copied, so the live views and their content stay.
        val newLayoutBinding = DirectChatDialogBinding.inflate(LayoutInflater.from(context))
        binding.chatBoxGuild.layoutParams = newLayoutBinding.chatBoxGuild.layoutParams
        binding.directChatBoxLayout.layoutParams = newLayoutBinding.directChatBoxLayout.layoutParams
        binding.newMessageNotificationModal.layoutParams = newLayoutBinding.newMessageNotificationModal.layoutParams

        // On a phone the keyboard is hidden and the flag reset, so adjustChatBoxLayout starts
        // again from the closed state.
        if (!requireActivity().isTablet() && keyboardOpened) {
            keyboardOpened = false

            val inputMethodManager = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
        }

        setHeight()
        scrollToBottom()
    }

    /**
     * Sets the list height to a quarter of the display's y size, e.g. 1920 px gives 480 px; it
     * runs on resume, on rotation and when the keyboard closes.
     */
    private fun setHeight() {
        val wm = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.y
        val height = width * 0.25f
        binding.directChatRecyclerView.apply {
            val params = layoutParams
            params.height = height.roundToInt()
            layoutParams = params
        }
    }

    private fun sendMessage() {
        // Text is trimmed, so input made only of whitespace sends nothing.
        val message = binding.chatEditText.text.toString().trim()

        if (message.isNotEmpty()) {
            viewModel.sendDirectMessage(message, uuid) {
                // The list and input change only when the callback reports success; on failure the
                // typed text is kept.
                if (it) {
                    adapter.messages = viewModel.participantManager.getMessages(uuid).toMutableList()
                    adapter.notifyItemInserted(adapter.itemCount - 1)
                    scrollToBottom()
                    clearInput()
                }
            }
        }
    }

    private fun scrollToBottom() {
        // The guard avoids scrolling to position -1 when the list is empty.
        if (adapter.itemCount > 0) {
            binding.directChatRecyclerView.scrollToPosition(adapter.itemCount - 1)
        }
    }

    private fun clearInput() {
        binding.chatEditText.text.clear()
    }

    /**
     * Update the dynamic text in newMessageNotification modal depending on how many users other
     * than the active one have unread messages.
     *
     * Display the name of the user that sent a message if 1 user has unread messages.
     * Otherwise display the number of users that have unread messages.
     *
     * @param uuid The user's uuid.
     */
    private fun newMessageNotification(uuid: String) {
        // Counts participants other than the active chat that have unread messages. For example,
        // the active chat plus two others with 3 and 0 unread gives 1, so the sender is named.
        val unread = viewModel.participantManager.fold(initial = 0) { number, client ->
            number + if (client.uuid != viewModel.activeUser && client.getUnread() > 0) 1 else 0
        }

        // With a count of 0 neither branch runs, and the banner keeps its previous text.
        if (unread == 1) {
            val client = viewModel.participantManager.find(uuid)

            binding.messageNotification.text = Html.fromHtml(
                getString(R.string.direct_chat_new_message_1, client?.name),
                Html.FROM_HTML_MODE_LEGACY,
            )
        } else if (unread > 1) {
            binding.messageNotification.text = Html.fromHtml(
                getString(R.string.direct_chat_new_message_2, unread.toString()),
                Html.FROM_HTML_MODE_LEGACY,
            )
        }
    }

    /**
     * Adjust the chat box layout when the keyboard is toggled. Move the chat box up in portrait
     * mode or on a tablet, and make the recyclerview smaller on a phone in landscape mode.
     *
     * @param opened Is the keyboard opened.
     */
    private fun adjustChatBoxLayout(opened: Boolean) {
        // A fresh inflate supplies the default guide position, which is used as the baseline for
        // both opening and closing.
        val newLayoutBinding = DirectChatDialogBinding.inflate(LayoutInflater.from(context))
        val newLayoutParams = newLayoutBinding.chatBoxGuild.layoutParams as ConstraintLayout.LayoutParams
        val params = binding.chatBoxGuild.layoutParams as ConstraintLayout.LayoutParams
        val orientation = resources.configuration.orientation

        // The layout changes only when the keyboard state changes, so repeated open or closed
        // callbacks do nothing.
        if (opened && !keyboardOpened) {
            keyboardOpened = true

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the guide moves to 80% of its default, e.g. a default of 0.5 becomes
                // 0.4.
                params.guidePercent = newLayoutParams.guidePercent * 0.80f
            } else {
                if (requireActivity().isTablet()) {
                    params.guidePercent = 0.25f
                } else {
                    params.guidePercent = 0f
                    val recyclerParams = binding.directChatRecyclerView.layoutParams
                    // On a phone in landscape the guide goes to the top, and the list is cut to a
                    // fixed height of 180 pixels to leave room for the keyboard.
                    recyclerParams.height = 180
                    binding.directChatRecyclerView.layoutParams = recyclerParams
                }
            }

            binding.chatBoxGuild.layoutParams = params
        } else if (opened.not() and keyboardOpened) {
            keyboardOpened = false
            // Closing restores the default guide, and setHeight brings the list back to a quarter
            // of the display's y size.
            params.guidePercent = newLayoutParams.guidePercent
            binding.chatBoxGuild.layoutParams = params
            setHeight()
        }
    }
}
