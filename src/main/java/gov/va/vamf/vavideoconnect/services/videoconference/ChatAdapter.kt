/*
 * Binds a list of ChatMessage entries to RecyclerView rows that show the sender and the message.
 * Each message row gets a spoken description that combines both. The list is read by position on
 * each bind, so changes to it only show after a notify call.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gov.va.vamf.vavideoconnect.R

class ChatAdapter(private val chatMessages: List<ChatMessage>) :
    RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder. It is null before that, which leaves the
     * description unset.
     */
    var context: Context? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val participantName: TextView = view.findViewById(R.id.participantName)
        val participantMessage: TextView = view.findViewById(R.id.participantMessage)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        context = viewGroup.context
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.chat_list_item, viewGroup, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.participantName.text = chatMessages[position].sender
        viewHolder.participantMessage.text = chatMessages[position].message
        viewHolder.participantMessage.contentDescription =
            context?.getString(
                R.string.chat_accessible_message,
                chatMessages[position].sender,
                chatMessages[position].message
            )

        // Asks for the name view to be measured again after its text is replaced.
        viewHolder.participantName.requestLayout()
    }

    override fun getItemCount() = chatMessages.size
}
