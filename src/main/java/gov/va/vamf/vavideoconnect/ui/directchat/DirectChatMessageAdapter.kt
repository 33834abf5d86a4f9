/*
 * Shows a direct chat conversation as a RecyclerView list, one row per DirectMessage.
 * onCreateViewHolder inflates each row and stores the parent Context, which onBindViewHolder then
 * uses to look up bubble colors. Binding copies the sender, text and timestamp, then styles the
 * row by sender: "You" rows align to the end on chat_blue with the name hidden, and other rows
 * align to the start on off_white.
 */
package gov.va.vamf.vavideoconnect.ui.directchat

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import gov.va.vamf.vavideoconnect.R

class DirectChatMessageAdapter(var messages: List<DirectMessage>) : RecyclerView.Adapter<DirectChatMessageAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder; reading this lateinit before any row has been created would
     * throw.
     */
    private lateinit var context: Context

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val area: LinearLayout = view.findViewById(R.id.directChatMessageArea)
        val sender: TextView = view.findViewById(R.id.directChatSender)
        val message: TextView = view.findViewById(R.id.directChatMessage)
        val timestamp: TextView = view.findViewById(R.id.directChatTimestamp)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.direct_chat_message, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]

        holder.sender.text = message.sender
        holder.message.text = message.message
        holder.timestamp.text = message.timestamp

        // all messages sent by the current user are from the "You" pseudo-user
        if (message.sender == "You") {
            // Both branches set gravity, visibility and color because a recycled holder keeps the
            // previous row's values.
            holder.area.gravity = Gravity.END
            // INVISIBLE keeps the name's space in the layout.
            holder.sender.visibility = View.INVISIBLE
            holder.message.setBackgroundColor(ContextCompat.getColor(context, R.color.chat_blue))
        } else {
            holder.area.gravity = Gravity.START
            holder.sender.visibility = View.VISIBLE
            holder.message.setBackgroundColor(ContextCompat.getColor(context, R.color.off_white))
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }
}
