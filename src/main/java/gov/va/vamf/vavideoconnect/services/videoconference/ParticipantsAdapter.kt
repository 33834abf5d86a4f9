/*
 * Feeds a RecyclerView with the call's participant list and binds each row's name, role, status
 * icons, chat bubble and click behaviour. For a host, rows run as: own entry, then an optional
 * admit-all header, then waiting guests, then in-room participants. For anyone else, rows follow
 * the participant manager's own order one to one. getItemCount refreshes the in-room snapshot and
 * the admit-all state that getItemViewType and each holder's setupAt then read, and RecyclerView
 * asks for the count before it binds. Admit, reject and admit-all state are callbacks the owner
 * assigns. Row clicks open either the participant controls dialog or a direct chat dialog through
 * the given FragmentManager.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.services.config.AppName
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManagerService
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.ui.directchat.DirectChatDialog
import gov.va.vamf.vavideoconnect.ui.videoconference.ParticipantControlsDialog
import gov.va.vamf.vavideoconnect.utils.focus
import java.util.Locale

/**
 * Whether the current user is host is read through isHost on every count, type and bind, so the
 * layout follows host changes on the next rebind.
 */
class ParticipantsAdapter(
    parentContext: Context,
    private val fm: FragmentManager,
    private val directChatEnabled: Boolean,
    private val myUUID: String?,
    private val isHost: () -> Boolean
) :
    RecyclerView.Adapter<ViewHolder>() {
    /**
     * Set in onCreateViewHolder, so it is ready before any bind or name-card call reads it.
     */
    private lateinit var context: Context
    /**
     * Resolved through the Hilt entry point on the application component, because the adapter
     * itself is built by hand and not injected.
     */
    var participantManager: ParticipantManagerService =
        EntryPointAccessors.fromApplication(
            parentContext,
            MyEntryPoint::class.java
        ).getParticipantManager()

    /**
     * Defaults do nothing, and isAdmitAllActive reports false until the owner replaces these
     * callbacks. With the defaults, the header only appears when two or more guests wait.
     */
    var admitAll: () -> Unit = {}
    var admit: (String) -> Unit = {}
    var reject: (String) -> Unit = {}
    var setAdmitAllActive: (Boolean) -> Unit = {}
    var isAdmitAllActive: () -> Boolean = { false }

    /**
     * Last header holder bound, kept so getItemCount can refresh its waiting count without a
     * rebind.
     */
    private var admitAllViewHolder: AdmitAllViewHolder? = null
    /**
     * Snapshot rebuilt by getItemCount for hosts; setupAt and getParticipantPosition index into
     * it, so it must match the latest count.
     */
    private var inRoomParticipants = listOf<VirtualCareParticipant>()

    /**
     * Hilt entry point the constructor uses to fetch the participant manager from the singleton
     * component.
     */
    @InstallIn(SingletonComponent::class)
    @EntryPoint
    interface MyEntryPoint {
        fun getParticipantManager(): ParticipantManagerService
    }

    /**
     * Common base so onBindViewHolder can hand any row its position and the adapter and let the
     * row pick its own data.
     */
    abstract class BaseViewHolder(view: View, open val context: Context) : ViewHolder(view) {
        abstract fun setupAt(position: Int, adapter: ParticipantsAdapter)
    }

    /**
     * Shared name, role and dash views for both in-room rows and waiting-guest rows, so
     * setNameCard works on either.
     */
    abstract class ParticipantNameViewHolder(view: View, override val context: Context) :
        BaseViewHolder(view, context) {
        val participantName: TextView = view.findViewById(R.id.participantName)
        val roleLabel: TextView = view.findViewById(R.id.roleLabel)
        val dash: TextView = view.findViewById(R.id.dash)
    }

    class ParticipantViewHolder(view: View, override val context: Context) :
        ParticipantNameViewHolder(view, context) {
        val statusIcon: ImageView = view.findViewById(R.id.statusIcon)
        val raisedHandIcon: ImageView = view.findViewById(R.id.raisedHandIcon)
        val silentSignalIcon: ImageView = view.findViewById(R.id.silentSignalIcon)
        val versionAwarenessIcon: ImageView = view.findViewById(R.id.versionAwarenessIcon)
        val chat: ImageView = view.findViewById(R.id.directChatBubble)

        /**
         * Maps an adapter position back to a participant by removing the rows above the in-room
         * section. Example with the header shown and 3 waiting guests: position 5 gives 5 - 2 - 3
         * = 0, the first in-room participant.
         */
        override fun setupAt(position: Int, adapter: ParticipantsAdapter) {
            if (adapter.isHost()) {
                when {
                    (position == 0) -> {
                        // Row 0 is the host's own entry, looked up by myUUID and bound only if
                        // found.
                        if (adapter.myUUID != null) {
                            val myself = adapter.participantManager.find(adapter.myUUID)
                            myself?.let { adapter.setupParticipantItem(this, myself) }
                        }
                    }
                    // Uses the same test as getItemViewType and getItemCount, so the header counts
                    // as a row exactly when it is drawn.
                    adapter.isAdmitAllActive() || adapter.participantManager.participantsInWaitingRoom.size > 1 -> {
                        // the admit all header is shown
                        // so the list should be
                        // 1. me.
                        // 2. admit all header.
                        // 3. in-waiting people.
                        // 4. in-room people.
                        val indexOfParticipantObject =
                            position - 2 - adapter.participantManager.participantsInWaitingRoom.size
                        val participant =
                            adapter.inRoomParticipants[indexOfParticipantObject]
                        adapter.setupParticipantItem(this, participant)
                    }
                    else -> {
                        // Admit all is not active.
                        // 1. me.
                        // 2. in-waiting people.
                        // 3. in-room people.
                        val indexOfParticipantObject =
                            position - 1 - adapter.participantManager.participantsInWaitingRoom.size
                        val participant =
                            adapter.inRoomParticipants[indexOfParticipantObject]
                        adapter.setupParticipantItem(this, participant)
                    }
                }
            } else {
                // Non-host rows match manager indices directly, with no header or waiting section.
                val participant =
                    adapter.participantManager.get(position)
                adapter.setupParticipantItem(this, participant)
            }
        }
    }

    class GuestInWaitingViewHolder(view: View, override val context: Context) :
        ParticipantNameViewHolder(view, context) {
        private val admitIcon: ImageView = view.findViewById(R.id.admitIcon)
        private val rejectIcon: ImageView = view.findViewById(R.id.rejectIcon)

        /**
         * The header row sits at position 1 when present, so guests start at 2; otherwise they
         * start at 1. With one waiting guest, the header stays only while admit-all is active.
         * With two or more, getItemViewType always puts the header at position 1.
         */
        override fun setupAt(position: Int, adapter: ParticipantsAdapter) {
            val participant: VirtualCareParticipant
            if (adapter.participantManager.participantsInWaitingRoom.size == 1) {
                participant = if (adapter.isAdmitAllActive()) {
                    adapter.participantManager.participantsInWaitingRoom[position - 2]
                } else {
                    adapter.participantManager.participantsInWaitingRoom[position - 1]
                }
                adapter.setNameCard(this, participant)
            } else {
                participant = adapter.participantManager.participantsInWaitingRoom[position - 2]
                adapter.setNameCard(this, participant)
            }
            // Listeners are set on every bind, so a recycled row always acts on the guest now
            // shown.
            admitIcon.setOnClickListener {
                adapter.admit(participant.uuid)
            }
            rejectIcon.setOnClickListener {
                adapter.reject(participant.uuid)
            }
        }
    }

    class AdmitAllViewHolder(view: View, override val context: Context) :
        BaseViewHolder(view, context) {
        val admitAllInfo: TextView = view.findViewById(R.id.admitAllInfo)
        val admitAllButton: Button = view.findViewById(R.id.admitAllBtn)

        /**
         * Binding the header marks admit-all active. The header then stays through the drop to one
         * waiting guest, and getItemCount turns it off only when no guest waits.
         */
        override fun setupAt(position: Int, adapter: ParticipantsAdapter) {
            adapter.admitAllViewHolder = this
            adapter.setAdmitAllActive(true)
            admitAllInfo.text =
                context.getString(
                    R.string.participant_list_admit_all_info,
                    adapter.participantManager.participantsInWaitingRoom.size.toString()
                )
            admitAllButton.setOnClickListener {
                adapter.admitAll()
            }
        }
    }

    /**
     * Derives each flag once and passes it to the helpers. IVR callers are shown with waiting-room
     * status.
     */
    private fun setupParticipantItem(
        viewHolder: ParticipantViewHolder,
        participant: VirtualCareParticipant
    ) {
        val isConnecting = participant.isConnecting
        val isHost = participant.isHost
        val isMuted = participant.isMuted
        val isHandRaised = participant.isHandRaised
        val inWaitingRoom = (participant.isInWaitingRoom || participant.isServiceTypeIvr)
        val isSilentSignalActive = participant.isSilentSignalActive()
        // Version awareness is not shown while the participant's app name is still PENDING.
        val isVersionAwarenessActive =
            participant.isVersionAwarenessActive() && participant.version.appName != AppName.PENDING
        // Runs before setStatusText, which needs the returned chat status for the accessibility
        // description.
        val chatStatus = displayChatInformation(viewHolder, participant)

        // The name card must be set before setStatusText, which reads the name and role text back
        // from the views.
        setNameCard(viewHolder, participant)
        setStatusIcons(viewHolder, isConnecting, inWaitingRoom, isMuted)
        setIconVisibility(viewHolder, isHandRaised, isSilentSignalActive, isVersionAwarenessActive)
        setControlMenuListenerVCP(viewHolder, isConnecting, isHost, participant)
        setStatusText(viewHolder, isConnecting, inWaitingRoom, isMuted, isHandRaised, chatStatus)
    }

    private fun setNameCard(
        viewHolder: ParticipantNameViewHolder,
        participant: VirtualCareParticipant
    ) {
        val isHost = participant.isHost
        viewHolder.participantName.text = participant.name
        // Requests a new layout, since a recycled row may now hold a name of a different length.
        viewHolder.participantName.requestLayout()
        viewHolder.roleLabel.text =
            (if (isHost) context.getString(R.string.host_label).uppercase(Locale.getDefault()) else "")
        // INVISIBLE rather than GONE keeps the dash's space, so names line up whether or not the
        // host label shows.
        viewHolder.dash.visibility = when (isHost) {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }
    }

    /**
     * Returns the chat status phrase for the row's accessibility description, or "" when no bubble
     * is shown.
     */
    private fun displayChatInformation(
        viewHolder: ParticipantViewHolder,
        participant: VirtualCareParticipant
    ): String {
        if (directChatEnabled) {
            // A bubble appears only between a host and another person: either the row is the host
            // or the viewer is, and never on one's own row.
            if ((participant.isHost || isHost()) && !participant.isCurrentUser()) {
                var chatStatus: String
                val chatBubble: Int
                if (participant.isNewMessageAvailable()) {
                    chatStatus = "New messages available"
                    chatBubble = R.drawable.direct_chat_green_bubble
                } else {
                    chatBubble = R.drawable.direct_chat_outline_bubble
                    chatStatus = "No new messages"
                }
                viewHolder.chat.setOnClickListener {
                    openDirectChat(participant.uuid, participant.name)
                }
                viewHolder.chat.setImageResource(chatBubble)
                // The tag records which bubble drawable is showing, since an ImageView cannot
                // report its resource id.
                viewHolder.chat.tag = chatBubble
                viewHolder.chat.visibility = View.VISIBLE
                return chatStatus
            } else {
                // Direct chat is enabled, but neither we nor the participant is the host,
                // or the participant is the current user, so no direct chat interface
                // is shown and there are no new messages to report.
                viewHolder.chat.visibility = View.INVISIBLE
                return ""
            }
        } else {
            viewHolder.chat.visibility = View.INVISIBLE
            return ""
        }
    }

    /**
     * Precedence is connecting, then waiting, then muted, then unmuted. setStatusText follows the
     * same order, so the icon and spoken status agree.
     */
    private fun setStatusIcons(
        viewHolder: ParticipantViewHolder,
        isConnecting: Boolean,
        inWaitingRoom: Boolean,
        isMuted: Boolean
    ) {
        when {
            isConnecting -> updateStatusIcon(
                viewHolder.statusIcon,
                R.drawable.ic_baseline_sync_24,
                R.color.black,
                true
            )
            inWaitingRoom -> updateStatusIcon(
                viewHolder.statusIcon,
                R.drawable.ic_baseline_pause_circle_outline_24,
                R.color.black
            )
            isMuted -> updateStatusIcon(
                viewHolder.statusIcon,
                R.drawable.ic_baseline_volume_off_24,
                R.color.speaker_muted_red
            )
            else -> updateStatusIcon(
                viewHolder.statusIcon,
                R.drawable.ic_baseline_volume_up_24,
                R.color.speaker_unmuted_green
            )
        }
    }

    /**
     * Each icon is set both ways, so a recycled row never keeps an icon from its previous
     * participant.
     */
    private fun setIconVisibility(
        viewHolder: ParticipantViewHolder,
        isHandRaised: Boolean,
        isSilentSignalActive: Boolean,
        isVersionAwarenessActive: Boolean
    ) {
        viewHolder.raisedHandIcon.visibility =
            if (isHandRaised) View.VISIBLE else View.INVISIBLE
        viewHolder.silentSignalIcon.visibility =
            if (isSilentSignalActive) View.VISIBLE else View.INVISIBLE
        viewHolder.versionAwarenessIcon.visibility =
            if (isVersionAwarenessActive) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Hosts get the controls menu and non-hosts may chat with a host, but no one can act on a
     * connecting participant.
     */
    private fun setControlMenuListenerVCP(
        viewHolder: ParticipantViewHolder,
        isConnecting: Boolean,
        participantIsHost: Boolean,
        participant: VirtualCareParticipant
    ) {
        if (isHost() && !isConnecting) {
            viewHolder.itemView.setOnClickListener {
                // Host status is checked again at click time, because it may have changed since
                // the row was bound.
                if (isHost()) {
                    openParticipantMenuDialog(participant, viewHolder.itemView)
                }
            }
        } else if (participantIsHost && !isConnecting && directChatEnabled) {
            // not the host, but you can still open a direct chat with the host
            viewHolder.itemView.setOnClickListener {
                openDirectChat(participant.uuid, participant.name)
            }
        } else {
            // Clearing is needed because rows are recycled; a stale listener would open a menu or
            // chat for someone else.
            viewHolder.itemView.setOnClickListener(null)
        }
    }

    private fun setStatusText(
        viewHolder: ParticipantViewHolder,
        isConnecting: Boolean,
        inWaitingRoom: Boolean,
        isMuted: Boolean,
        isHandRaised: Boolean,
        chatStatus: String
    ) {
        // Example: a muted participant with a raised hand reads as the muted string, a space, then
        // the hand-raised string.
        var statusText = when {
            isConnecting -> context.getString(R.string.is_connecting)
            inWaitingRoom -> context.getString(R.string.in_waiting_room)
            isMuted -> context.getString(R.string.muted)
            else -> context.getString(R.string.unmuted)
        }
        if (isHandRaised) statusText += " ${
            context.getString(
                R.string.hand_raised
            )
        }"
        // Combines name, role label, chat status and status into one description, so a screen
        // reader announces the row as a whole.
        viewHolder.itemView.contentDescription = context.getString(
            R.string.participant_accessible_description,
            viewHolder.participantName.text,
            viewHolder.roleLabel.text,
            chatStatus,
            statusText
        )
        viewHolder.participantName.requestLayout()
    }

    companion object {
        /**
         * View types returned by getItemViewType; onCreateViewHolder inflates a layout for each
         * and uses the participant row for any other value.
         */
        const val PARTICIPANT = 0
        const val ADMIT_ALL_ACTION = 1
        const val GUEST_IN_WAITING = 2
    }

    /**
     * Mirrors the row layout that setupAt and getItemCount assume. Example for a host with 1
     * waiting guest and admit-all inactive: 0 self, 1 guest, 2 and on in-room. With admit-all
     * active: 0 self, 1 header, 2 guest.
     */
    override fun getItemViewType(position: Int): Int {
        when {
            (position == 0) -> return PARTICIPANT
            (position == 1) -> {

                if (isHost()) {
                    when (participantManager.participantsInWaitingRoom.size) {
                        0 -> return PARTICIPANT
                        1 -> return if (isAdmitAllActive()) ADMIT_ALL_ACTION else GUEST_IN_WAITING
                        else -> return ADMIT_ALL_ACTION
                    }
                }
                return PARTICIPANT
            }
            (position >= 2) && (position < (participantManager.participantsInWaitingRoom.size + 2)) && isHost() -> {
                when (participantManager.participantsInWaitingRoom.size) {
                    0 -> return PARTICIPANT
                    // With one guest and no header, that guest is already at position 1, so
                    // position 2 is the first in-room row.
                    1 -> return if (isAdmitAllActive()) GUEST_IN_WAITING else PARTICIPANT
                    else -> return GUEST_IN_WAITING
                }
            }
            else -> return PARTICIPANT
        }
    }

    /**
     * For a host, an insertion or a change can add the header or move a guest between the waiting
     * and in-room rows, so the whole list is rebound, as for a removal.
     */
    fun onItemInserted(index: Int) {
        if (isHost()) notifyDataSetChanged() else notifyItemInserted(getParticipantPosition(index))
    }

    /**
     * Non-hosts can update a single row, because their rows follow manager order directly.
     */
    fun onItemChanged(index: Int) {
        if (isHost()) notifyDataSetChanged() else notifyItemChanged(getParticipantPosition(index))
    }

    /**
     * A removal can shift rows across sections or drop the header, so the whole list is always
     * rebound.
     */
    fun onItemRemoved(index: Int) {
        notifyDataSetChanged()
    }

    /**
     * Turns a manager index into an adapter position using the host layout; for non-hosts the
     * index is returned as is. Example with the header on and 2 waiting guests: the in-room
     * participant at index 2 of inRoomParticipants maps to 2 + 2 + 2 = 6.
     */
    private fun getParticipantPosition(index: Int): Int {
        val participant = participantManager.get(index)

        val inWaitingSize = participantManager.participantsInWaitingRoom.size

        if (isHost()) {
            if (myUUID == participant.uuid) {
                return 0
            } else if (
                (participant.isInWaitingRoom || participant.isServiceTypeIvr)
            ) {
                if (!isAdmitAllActive()) {
                    return indexOf(participantManager.participantsInWaitingRoom, participant) + 1
                } else {
                    return indexOf(participantManager.participantsInWaitingRoom, participant) + 2
                }
            } else {
                if (!isAdmitAllActive()) {
                    return inWaitingSize + indexOf(inRoomParticipants, participant) + 1
                } else {
                    return inWaitingSize + indexOf(inRoomParticipants, participant) + 2
                }
            }
        }

        return index
    }

    /**
     * Matches by uuid rather than object identity and gives -1 when the participant is absent.
     */
    private fun indexOf(
        inputList: List<VirtualCareParticipant>,
        search: VirtualCareParticipant
    ): Int {
        return inputList.indexOfFirst { it.uuid == search.uuid }
    }

    /**
     * Stores the parent's context for the helpers. Every returned holder extends BaseViewHolder,
     * which onBindViewHolder relies on.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        context = viewGroup.context
        return when (viewType) {
            ADMIT_ALL_ACTION -> {
                val view =
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.admit_all_item, viewGroup, false)
                AdmitAllViewHolder(view, context)
            }
            GUEST_IN_WAITING -> {
                val view =
                    LayoutInflater.from(viewGroup.context).inflate(
                        R.layout.guests_in_waiting_list_item,
                        viewGroup,
                        false
                    )
                GuestInWaitingViewHolder(view, context)
            }
            else -> {
                val view =
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.participants_list_item, viewGroup, false)
                ParticipantViewHolder(view, context)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        (viewHolder as BaseViewHolder).setupAt(position, this)
    }

    /**
     * Refreshes inRoomParticipants and the admit-all state before returning, so later type and
     * bind calls see current data. For a host, the count is the manager size plus one when the
     * header is shown.
     */
    override fun getItemCount(): Int {
        if (isHost()) {
            // in-room participants exclude waiting guests, IVR callers and ourselves
            inRoomParticipants = participantManager.filter {
                !it.isInWaitingRoom && !it.isServiceTypeIvr && it.uuid != myUUID
            }
            // With no guests waiting, the header is turned off, so the next layout drops it.
            if (participantManager.participantsInWaitingRoom.isEmpty()) {
                setAdmitAllActive(false)
            }
            // Updates the waiting count on a header that is already bound, which would otherwise
            // show an old number until rebound.
            admitAllViewHolder?.admitAllInfo?.text = context.getString(
                R.string.participant_list_admit_all_info,
                participantManager.participantsInWaitingRoom.size.toString()
            )
        }
        if (isHost()) {
            return when (participantManager.participantsInWaitingRoom.size) {
                0 -> participantManager.size
                1 -> if (isAdmitAllActive()) participantManager.size + 1 else participantManager.size
                else -> participantManager.size + 1
            }
        }
        return participantManager.size
    }

    /**
     * openParticipantMenuDialog
     *
     * Opens the ParticipantControlsDialog box for the selected participant
     *
     * @param participant the selected participant
     * @param returnFocusTo the view that gets focus back when the dialog is dismissed
     */
    private fun openParticipantMenuDialog(
        participant: VirtualCareParticipant,
        returnFocusTo: View
    ) {
        // A new dialog is built per click for the chosen participant.
        val mParticipantControlsDialog =
            ParticipantControlsDialog(
                participant,
            )
        // When the dialog is destroyed, focus goes back to the row that opened it, so keyboard and
        // screen-reader users keep their place.
        mParticipantControlsDialog.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                returnFocusTo.focus()
            }
        })
        mParticipantControlsDialog.show(fm, "ParticipantControlsDialog")
    }

    /**
     * Passes the participant's uuid and name to the chat dialog as arguments under the keys "uuid"
     * and "name".
     */
    private fun openDirectChat(uuid: String?, name: String?) {
        val directChatDialog = DirectChatDialog()

        val args = Bundle()
        args.putString("uuid", uuid)
        args.putString("name", name)
        directChatDialog.arguments = args
        directChatDialog.show(fm, "DirectChatDialog")
    }

    /**
     * Sets the icon, records its resource id in the tag and tints it with the given colour.
     */
    private fun updateStatusIcon(
        statusIcon: ImageView,
        iconResId: Int,
        colorResId: Int,
        isSyncing: Boolean = false
    ) {
        statusIcon.setImageResource(iconResId)
        statusIcon.tag = iconResId
        statusIcon.setColorFilter(context.getColor(colorResId))
        if (isSyncing) {
            // Turns the sync icon half a turn around its centre every second, repeating without
            // end.
            val rotate = RotateAnimation(
                0f,
                -180f,
                Animation.RELATIVE_TO_SELF, // pivotXType
                0.5f, // pivotXValue
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            rotate.duration = 1000
            rotate.repeatCount = Animation.INFINITE
            statusIcon.startAnimation(rotate)
        } else {
            // Stops any running spin, so a recycled row that once showed connecting does not keep
            // turning.
            statusIcon.animation?.cancel()
            statusIcon.animation?.reset()
        }
    }
}
