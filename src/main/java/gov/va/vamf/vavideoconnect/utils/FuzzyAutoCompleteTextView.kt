package gov.va.vamf.vavideoconnect.utils

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * An [AppCompatAutoCompleteTextView] that filters on any input, including empty text,
 * and shows its suggestions as soon as it gains focus.
 */
class FuzzyAutoCompleteTextView : AppCompatAutoCompleteTextView {
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr)
    constructor(ctx: Context, attr: AttributeSet, defStyle: Int) : super(ctx, attr, defStyle)

    /**
     * Always true, so empty text also filters and the full suggestion list can show.
     */
    override fun enoughToFilter(): Boolean {
        return true
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Filters on focus so suggestions appear before typing. The adapter supplies the filter,
        // hence the null check.
        if (focused && adapter != null) {
                performFiltering(text, 0)
        }
    }
}
