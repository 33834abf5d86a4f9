/*
 * Builds its views in init: a child layout inflated into this view, a frame inside it whose cover
 * receives the header layout, the optional second layout added to the child, and a spinner
 * ImageView added to the frame's root. Attributes set the animation length, the spinner's expanded
 * angle and drawable, whether the spinner shows, and the starting state, which init applies
 * without animation. toggleLayout then animates the second layout's height between 0 and its
 * measured height and turns the spinner to match.
 */
package gov.va.vamf.vavideoconnect.utils.expandablelayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.animation.doOnEnd
import androidx.core.content.res.use
import androidx.core.view.isVisible
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.databinding.ExpandableLayoutChildBinding
import gov.va.vamf.vavideoconnect.databinding.ExpandableLayoutFrameBinding

/**
 * A header (expandable_parentLayout) that shows or hides a second layout (expandable_secondLayout)
 * below it, with a spinner icon on the header that turns while the second layout is shown.
 */
class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val inflater = LayoutInflater.from(context)
    private val child = ExpandableLayoutChildBinding.inflate(inflater, this, true).root
    private val frame = ExpandableLayoutFrameBinding.inflate(inflater, child, true)
    private val spinner = ImageView(context)
    private var secondLayout: View? = null
    private var duration = 250L
    private var spinnerRotation = -180f
    var isExpanded = false
        private set

    init {
        // use recycles the TypedArray afterwards; a resource id of 0 means the attribute is
        // absent, so that layout is skipped.
        context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout).use { a ->
            a.getResourceId(R.styleable.ExpandableLayout_expandable_parentLayout, 0).takeIf { it != 0 }
                ?.let { inflater.inflate(it, frame.cover, true) }
            // Inflated with the child as parent so its layout params suit the child, then added
            // explicitly.
            secondLayout = a.getResourceId(R.styleable.ExpandableLayout_expandable_secondLayout, 0).takeIf { it != 0 }
                ?.let { inflater.inflate(it, child, false) }?.also { child.addView(it) }
            duration = a.getInteger(R.styleable.ExpandableLayout_expandable_duration, duration.toInt()).toLong()
            spinnerRotation = a.getInteger(R.styleable.ExpandableLayout_expandable_spinner_rotation, -180).toFloat()
            spinner.setImageDrawable(a.getDrawable(R.styleable.ExpandableLayout_expandable_spinner))
            spinner.isVisible = a.getBoolean(R.styleable.ExpandableLayout_expandable_showSpinner, true)
            isExpanded = a.getBoolean(R.styleable.ExpandableLayout_expandable_isExpanded, false)
        }
        frame.root.addView(spinner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        secondLayout?.isVisible = isExpanded
        spinner.rotation = if (isExpanded) spinnerRotation else 0f
    }

    /** Expands a collapsed layout and collapses an expanded one. */
    fun toggleLayout() {
        val second = secondLayout ?: return
        isExpanded = !isExpanded
        // Measured at the child's width with unbounded height to get its full natural height, even
        // while it is gone.
        second.measure(MeasureSpec.makeMeasureSpec(child.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val full = second.measuredHeight
        second.isVisible = true
        ValueAnimator.ofInt(if (isExpanded) 0 else full, if (isExpanded) full else 0).apply {
            // Qualified because inside apply a bare duration would be the animator's own property.
            duration = this@ExpandableLayout.duration
            addUpdateListener { second.layoutParams.height = it.animatedValue as Int; second.requestLayout() }
            doOnEnd {
                // Back to WRAP_CONTENT when done so later content changes resize it; a collapse
                // ends with the layout gone, e.g. a 400 px layout shrinks from 400 to 0 over the
                // default 250 ms and then hides.
                second.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                second.isVisible = isExpanded
            }
        }.start()
        spinner.animate().rotation(if (isExpanded) spinnerRotation else 0f).setDuration(duration).start()
    }
}
