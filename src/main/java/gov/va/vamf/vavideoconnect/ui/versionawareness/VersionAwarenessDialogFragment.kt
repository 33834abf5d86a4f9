/*
 * Builds a modal table of the participants whose version awareness is active, with one row per
 * participant uuid showing name, app with version, and missing features. onCreateDialog inflates
 * the binding and marks the modal as shown on the view model. onCreateView then observes the view
 * model's results to append or refresh rows, and its liveUpdate to refresh a single row. The map
 * `added` links each uuid to its row's generated view id and is shared by addRow, updateTable and
 * removeUser. Pending cells carry a spinning image that the next update of that row removes.
 */
package gov.va.vamf.vavideoconnect.ui.versionawareness

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.fragment.app.DialogFragment

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.FragmentVersionAwarenessDialogBinding
import gov.va.vamf.vavideoconnect.services.config.AppName
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VersionAwarenessUser
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.utils.autoCleared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 *  Shows a table of the participants with version awareness active, listing their app,
 *  app version and missing features. Rows are added for new participants and updated
 *  for those already shown.
 */
class VersionAwarenessDialogFragment(
    private val viewModel: VersionAwarenessViewModel
) : DialogFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "VersionAwarenessDialogFragment"
    }

    /**
     * Assigned in onCreateDialog and read in onCreateView, so onCreateView relies on
     * onCreateDialog having run first.
     */
    private lateinit var dialog: AlertDialog
    private var binding: FragmentVersionAwarenessDialogBinding by autoCleared()
    /**
     * Maps participant uuid to the view id of its TableRow. A uuid missing from this map has no
     * row, and updateTable and removeUser then return without doing anything.
     */
    private var added: MutableMap<String, Int> = mutableMapOf()
    /**
     * When true, the next row painted is grey (235) and otherwise white. It flips after every row
     * painted by addRow or colorTableRows.
     */
    private var colorToggle: Boolean = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = FragmentVersionAwarenessDialogBinding.inflate(LayoutInflater.from(requireContext()))
        // Reset to false in onDestroy. removeUser checks this flag before it touches the binding.
        viewModel.isModalShown = true
        dialog = AlertDialog.Builder(requireContext())
            .setView(binding.root)
            .create()

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Window has no setCancelable, so inside this block the call resolves to the
            // fragment's own setCancelable, which blocks back-press dismissal.
            setCancelable(false)
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Together with the non-cancelable setting, this leaves the dismiss button as the only way
        // to close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        viewModel.results.observe(this) {
            // Runs over every active participant on each emission. Known uuids have their cells
            // refreshed from the participant's current version, and new ones get a row appended at
            // the end of the table.
            for (user in viewModel.participantManager.filter { it.isVersionAwarenessActive() }.withIndex()) {
                val participant = user.value
                if (added.containsKey(participant.uuid)) {
                    participant.version.apply {
                        updateTable(
                            VersionAwarenessUser(
                                participant.uuid,
                                participant.name,
                                participant.isHost,
                                this.appName,
                                this.appVersion,
                                this.missingFeatures
                            )
                        )
                    }
                } else {
                    addRow(participant, user.index)
                }
            }
        }
        // Carries one user at a time. updateTable ignores users whose uuid has no row yet.
        viewModel.liveUpdate.observe(this) {
            updateTable(it)
        }
        // The scroll area height is set once here and again on each configuration change.
        updateHeight()
        return binding.root
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateHeight()
    }

    override fun onStart() {
        super.onStart()
        binding.dismissButton.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.isModalShown = false
    }

    /**
     * Called from outside the fragment. It does nothing while the modal is not shown or when the
     * uuid has no row. Otherwise it removes the row and restripes the rows that remain.
     */
    fun removeUser(uuid: String) {
        if (viewModel.isModalShown) {
            val rowId = added[uuid] ?: return
            val row = binding.table.findViewById<TableRow>(rowId)
            binding.table.removeView(row)
            added.remove(uuid)
            colorTableRows(added.size)
        }
    }

    private fun updateTable(user: VersionAwarenessUser) {
        // Unknown uuids return early, so an update never creates a row.
        val rowId = added[user.uuid] ?: return
        val row = binding.table.findViewById<TableRow>(rowId)

        // Cells are added in the order name, app, missing, so index 1 is the app cell and index 2
        // is the missing-features cell.
        when (row[1]) {
            is TextView -> {
                (row[1] as TextView).text = createAppName(user.appName, user.appVersion)
            }
            else -> {
                // A pending app cell is a LinearLayout holding a text child and a spinner child.
                // The spinner is stopped and removed, so on later updates getChildAt(1) returns
                // null and only the text changes.
                val appNameView = row[1] as LinearLayout
                (appNameView.getChildAt(0))?.let {
                    (it as TextView).text = createAppName(user.appName, user.appVersion)
                }
                (appNameView.getChildAt(1))?.let {
                    (it as ImageView).apply {
                        this.clearAnimation()
                        appNameView.removeView(this)
                    }
                }
                appNameView.requestLayout()
            }
        }

        (row[2] as? TextView)?.let { textView ->
            textView.text = user.missingFeatures?.joinToString(", ") ?: ""
        }
    }

    /**
     * Caps the scroll area at 200dp or 35% of the screen height, whichever is smaller. For
     * example, at 480 dpi 200dp is 600 px: on a 1920 px screen the ratio is 0.3125 and the height
     * is 600, while on a 1600 px screen the ratio is 0.375 and the height is 560.
     */
    private fun updateHeight() {
        val activityHeight: Int = Resources.getSystem().displayMetrics.heightPixels
        val dpHeight: Float = 200f * (Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
        val ratio: Float = dpHeight / activityHeight

        binding.ScrollView.layoutParams.height = if (ratio > 0.35f) {
            (activityHeight * 0.35f).toInt()
        } else {
            dpHeight.toInt()
        }
    }

    private fun addRow(participant: VirtualCareParticipant, index: Int) {
        // While the app name is PENDING, the missing-features cell shows the pending message in
        // place of the feature list.
        val missingFeatures = participant.version.appName.let {
            if (it != AppName.PENDING) {
                participant.version.missingFeatures.joinToString(", ")
            } else {
                getString(R.string.version_awareness_pending_message)
            }
        }
        val appName = createAppName(participant.version.appName, participant.version.appVersion)

        val context = requireContext()
        val row = TableRow(context)
        // Every cell has zero width, so the weights 4:4:5 split the row width between name, app
        // and missing features.
        val name = createCell(context, participant.name, 4f)
        val app = createCell(context, appName, 4f)
        val missing = createCell(context, missingFeatures, 5f)

        // The generated id is stored in `added` so that updateTable and removeUser can later find
        // this row with findViewById.
        val id = View.generateViewId()
        var color: Int
        if (colorToggle) {
            // Grey
            color = 0xEB
            color = Color.rgb(color, color, color)
        } else {
            // White
            color = 0xFF
            color = Color.rgb(color, color, color)
        }

        colorToggle = !colorToggle

        row.addView(name)
        row.addView(app)
        row.addView(missing)
        row.setBackgroundColor(color)
        row.id = id
        binding.table.addView(row)

        added[participant.uuid] = id
    }

    /**
     * Always appends a space and the version. For example, IOS with "2.1" gives "iOS 2.1", and a
     * null version gives "Android " with a trailing space, which createCell trims before
     * comparing.
     */
    private fun createAppName(appName: AppName?, appVersion: String?): String {
        return when (appName) {
            AppName.ANDROID -> {
                "Android"
            }
            AppName.IOS -> {
                "iOS"
            }
            AppName.WEB -> {
                "Web"
            }
            AppName.PENDING -> {
                "Pending"
            }
            else -> {
                "Unknown"
            }
        }.plus(" ${appVersion ?: ""}")
    }

    private fun createCell(context: Context, text: String, weight: Float): View {
        // Every cell, including name and missing features, passes through this check. A spinner
        // cell is chosen only when the trimmed text equals AppName.PENDING's string form.
        return if (text.trim() == AppName.PENDING.toString()) {
            createPendingCell(context, text, weight)
        } else {
            createTextCell(context, text, weight)
        }
    }

    private fun image(context: Context, weight: Float): ImageView {
        return ImageView(context).apply {
            // The image is a square whose side is the ood_text_size dimension. The animation below
            // turns it about its centre once every 1000 ms, repeats without end, and starts at
            // creation.
            this.setImageDrawable(context.resources.getDrawable(R.drawable.circular_progress_bar, null))
            this.id = View.generateViewId()
            val layoutParams = TableRow.LayoutParams(
                context.resources.getDimension(R.dimen.ood_text_size).toInt(),
                context.resources.getDimension(R.dimen.ood_text_size).toInt()
            )
            scaleType = ImageView.ScaleType.FIT_XY
            this.layoutParams = layoutParams
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            RotateAnimation(
                0F,
                360F,
                Animation.RELATIVE_TO_SELF,
                0.5.toFloat(),
                Animation.RELATIVE_TO_SELF,
                0.5.toFloat()
            ).apply {
                repeatCount = RotateAnimation.INFINITE
                repeatMode = RotateAnimation.RESTART
                fillAfter = true
                duration = 1000
                startAnimation(this)
            }
        }
    }

    /**
     * The text child takes all remaining width with weight 1, and the fixed-size spinner sits
     * after it. The outer layout uses the same weight and border as a text cell.
     */
    private fun createPendingCell(context: Context, text: String, weight: Float): LinearLayout {
        val imageView = image(context, weight)
        val layoutParams = TableRow.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            weight
        )
        val padding = getPadding()

        return LinearLayout(context).apply {
            id = View.generateViewId()
            background =
                ContextCompat.getDrawable(context, R.drawable.bg_dark_border_square)
            setPadding(padding, padding, padding, padding)
            //  Text
            addView(
                TextView(context).apply {
                    this.id = View.generateViewId()
                    this.text = text
                    this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    this.setTextColor(Color.BLACK)
                    this.layoutParams = TableRow.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1f
                    )
                }
            )

            addView(imageView)

            this.layoutParams = layoutParams
        }
    }

    private fun createTextCell(context: Context, text: String, weight: Float): TextView {
        val layoutParams = TableRow.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            weight
        )
        val padding = getPadding()

        return TextView(context).apply {
            this.id = View.generateViewId()
            background =
                ContextCompat.getDrawable(context, R.drawable.bg_dark_border_square)
            this.text = text
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            this.setTextColor(Color.BLACK)
            this.setPadding(padding, padding, padding, padding)
            this.layoutParams = layoutParams
        }
    }

    /** Alternate the background color of the data rows to create a "table"-like effect */
    private fun colorTableRows(rowCount: Int) {
        // Starts at child 1, so child 0 is never repainted. It repaints children 1..rowCount
        // continuing from the current colorToggle, so after removing one of three rows, the two
        // remaining rows are repainted.
        for (x in 1..rowCount) {
            binding.table.getChildAt(x).setBackgroundColor(if (colorToggle) Color.rgb(235, 235, 235) else Color.rgb(255, 255, 255))
            colorToggle = !colorToggle
        }
    }

    /**
     * Converts 10dp to pixels for the current display. At density 2.0 this gives 20 px, applied to
     * all four sides of every cell.
     */
    private fun getPadding(): Int {
        val px = 10.0F
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            px,
            requireContext().resources.displayMetrics
        ).toInt()
    }

}
