/*
 * Shows a list of timestamped messages in a RecyclerView, one row per CCMessage, with each time
 * printed as 24-hour local hours and minutes. The adapter holds one font size that applies to
 * every row. nextFontSize steps it and rebinds all rows, so the change appears at once. Binding
 * reads the context that onCreateViewHolder captures.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gov.va.vamf.vavideoconnect.R
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class CCHistoryAdapter(private val ccHistory: List<CCMessage>, var fontSize: FontSize) :
    RecyclerView.Adapter<CCHistoryAdapter.ViewHolder>() {

    /**
     * Null until the first view holder is created; while it is null, rows get no content
     * description.
     */
    var context: Context? = null
    /**
     * Read once here, so a time zone change while the adapter lives is not picked up.
     */
    val zoneId: ZoneId = ZoneId.systemDefault()
    val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val timeStamp: TextView = view.findViewById(R.id.timeStamp)
        val cc: TextView = view.findViewById(R.id.cc)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        context = viewGroup.context
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.cc_history_item, viewGroup, false)

        return ViewHolder(view)
    }

    enum class FontSize(val size: Float, val description: String) {
        SMALL(14f, "Small"),
        MEDIUM(18f, "Medium"),
        LARGE(22f, "Large");
    }

    // Cycles to the next font size
    fun nextFontSize(): FontSize {
        // Wraps around, so the size goes 14, 18, 22, then back to 14.
        fontSize = when (fontSize) {
            FontSize.SMALL ->
                FontSize.MEDIUM
            FontSize.MEDIUM ->
                FontSize.LARGE
            FontSize.LARGE ->
                FontSize.SMALL
        }

        // Notify the adapter that it should redraw the list to account of the change.
        this.notifyDataSetChanged()

        return fontSize
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // For example, 14:05:30 UTC shows as 09:05 in a zone at UTC-5.
        val time = ccHistory[position].timeStamp.atZone(zoneId).toLocalDateTime().format(formatter)

        viewHolder.timeStamp.textSize = fontSize.size
        viewHolder.cc.textSize = fontSize.size

        viewHolder.timeStamp.text = time
        viewHolder.cc.text = ccHistory[position].message
        viewHolder.cc.contentDescription =
            context?.getString(R.string.cc_accessible_message, time, ccHistory[position].message)
    }

    override fun getItemCount() = ccHistory.size
}
