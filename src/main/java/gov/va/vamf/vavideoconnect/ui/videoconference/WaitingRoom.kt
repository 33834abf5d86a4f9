/*
 * Shows waiting room messages in a dialog that the user can close only with its dismiss button,
 * listing each message above a gray sender and time line. Callers pass the full message list to
 * append, and only the entries beyond the count already held, taken from the front of that list,
 * are treated as new. Before the dialog starts they are only stored; onStart draws the stored list
 * once, and after that append draws and stores new entries directly. Dismissing resets displayed
 * and sets destroyed so the owner can tell the dialog has closed.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.WaitingRoomDialogBinding
import gov.va.vamf.vavideoconnect.services.api.vsis.response.MessageType
import gov.va.vamf.vavideoconnect.services.api.vsis.response.WaitingRoomMessage
import gov.va.vamf.vavideoconnect.utils.autoCleared
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class WaitingRoom : DialogFragment () {

    private var binding: WaitingRoomDialogBinding by autoCleared()
    private lateinit var dialog: AlertDialog
    /**
     * Messages received so far, kept in the same order as the lists passed to append, first entry
     * at index 0.
     */
    private val messages = ArrayList<WaitingRoomMessage>()
    /**
     * True between onStart and dismissal; it decides whether append draws right away or only
     * stores.
     */
    private var displayed = false
    var destroyed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return binding.root
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = WaitingRoomDialogBinding.inflate(LayoutInflater.from(requireContext()))
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(binding.root)

        dialog = builder.create()
        // isCancelable is set only when the dialog has a window, alongside the transparent
        // background.
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isCancelable = false
        }
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        displayed = false
        destroyed = true
    }

    override fun onStart() {
        super.onStart()
        // Messages that arrived before the dialog was shown are drawn here, in one pass, from the
        // stored list.
        if(!displayed && messages.size > 0) {
            draw(messages, true)
        }
        displayed = true
        binding.dismissWainingRoomButton.setOnClickListener() {
            dismiss()
        }
    }


    companion object {
        const val TAG = "WaitingRoomDialog"
    }

    /**
     * Append list of messages
     * @param update list of messages
     */
    fun append(update: List<WaitingRoomMessage>) {
        if (displayed) {
            draw(update, false)
        } else {
            // With 2 stored and an update of 5, i runs 2, 1, 0 and each entry goes to index 0, so
            // the stored list becomes update[0], update[1], update[2] and then the older ones. If
            // the update is not longer than the stored list, nothing is added.
            for (i in update.size - this.messages.size - 1 downTo 0) {
                this.messages.add(0, update[i])
            }
        }
    }

    /**
     * With clear, every given message is drawn; without it, only the first (size minus stored
     * count) are drawn and then stored. Each view is inserted at the top and the loop runs
     * backward, so messages[0] ends up first on screen.
     */
    private fun draw(messages: List<WaitingRoomMessage>, clear: Boolean) {
        var index = messages.size
        if (!clear)
            index -= this.messages.size

        index--
        for (i in index downTo 0) {
            insertMessages(messages[i])
        }
        if (!clear)
            for (i in index downTo 0) {
                this.messages.add(0, messages[i])
            }
    }

    private fun insertMessages(message: WaitingRoomMessage) {
        // The sender view is added first and the message is then placed above it, so each message
        // appears directly over its time line.
        binding.linearLayout.addView(createSender(message), 0)
        binding.linearLayout.addView(createMessage(message), 0)
    }

    /**
     * Utility method to help programmatically build ui for messages
     * @param color  text color
     * @param textSize  size of text
     * @return  TextView programmatically built
     */
    private fun createTextView(color: Int, textSize: Float): TextView {
        val textView = TextView(context)
        textView.id = View.generateViewId()
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.setTextColor(color)
        textView.setTextSize(COMPLEX_UNIT_SP, textSize)
        return textView

    }

    private fun createMessage(message: WaitingRoomMessage): TextView {
        val messageView = createTextView(Color.BLACK, 18f)
        var text = message.text

        // Persistent messages are shown in bold; every other type keeps the normal typeface.
        if(MessageType.PERSISTENT.text == message.type) {
            messageView.setTypeface(messageView.typeface, Typeface.BOLD)
        }
        messageView.text = text
        return messageView
    }

    /**
     * Utility method to help programmatically build ui for messages
     * @param  waitingRoomMessage containing message info
     * @return  TextView programmatically built
     */
    private fun createSender(waitingRoomMessage: WaitingRoomMessage): TextView {
        var sentText = createTextView(Color.GRAY, 14f)
        // createDateTime must be an ISO instant string or Instant.parse throws; the time is shown
        // as hours and minutes in the device's time zone.
        val time = LocalDateTime.ofInstant(Instant.parse(waitingRoomMessage.createDateTime), ZoneOffset.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
        // The trailing newline leaves a blank gap below each sender line.
        val messageSender = "${context?.getString(R.string.waiting_room_sender, time)}\n"

        sentText.setTextColor(Color.GRAY)
        sentText.text = messageSender
        return sentText
    }
}
