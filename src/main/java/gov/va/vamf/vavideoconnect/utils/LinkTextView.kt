/*
 * Turns a text attribute holding an HTML-like anchor into a styled paragraph with the anchor text
 * colored and underlined, then lays a separate clickable TextView over that phrase. The
 * constructor reads the attributes, calls parseText to split the text into text1, link, text2 and
 * url, and builds the span. onMeasure later finds the line holding the link, moves two guidelines
 * to its x and y offset and sizes the overlay to the link's text bounds.
 */
package gov.va.vamf.vavideoconnect.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import gov.va.vamf.vavideoconnect.R

class LinkTextView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    /**
     * After the scheme every character up to whitespace, a quote or an angle bracket matches, so
     * a quote or '>' ends the URL.
     */
    private val urlRegex = Regex("https?://[^\\s\"'<>]*")
    private var text: String = ""
    private var text1: String = ""
    private var text2: String = ""
    private var link: String = ""
    private var url: String = ""

    private val linkBound = Rect()
    private lateinit var textView: TextView
    private lateinit var guideLineLeft: Guideline
    private lateinit var guideLineTop: Guideline
    private lateinit var linkView: TextView

    init {
        inflate(context, R.layout.link_textview, this)

        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.LinkTextView)
        this.text = styledAttrs.getString(R.styleable.LinkTextView_text) ?: ""

        // Must run before the span is built, since the span offsets come from the lengths of text1
        // and link.
        parseText()

        val textColor = styledAttrs.getString(R.styleable.LinkTextView_textColor) ?: ""
        val textSize = styledAttrs.getString(R.styleable.LinkTextView_textSize) ?: ""
        val textStyle = styledAttrs.getString(R.styleable.LinkTextView_textStyle) ?: ""
        val lineSpace = styledAttrs.getString(R.styleable.LinkTextView_lineSpace) ?: ""

        with(findViewById<TextView>(R.id.link_textview_text)) {
            // Size, color, style and spacing are read as strings and converted here: size in sp,
            // color via Color.parseColor, style as an integer typeface style, spacing as a
            // multiplier.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
            setTextColor(Color.parseColor(textColor))
            setTypeface(typeface, textStyle.toInt())
            setLineSpacing(0f, lineSpace.toFloat())

            val text = text1 + " " + link + " " + text2
            val spannableString = SpannableString(text)
            // For text1 "See", link "here" and text2 "now", the shown text is "See here now" and
            // the span covers indices 4 to 8, exactly the link.
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#3c5bbb")),
                text1.length + 1,
                (text1.length + link.length + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                UnderlineSpan(),
                text1.length + 1,
                (text1.length + link.length + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            this.setText(spannableString)
            textView = this
        }

        guideLineLeft = findViewById<Guideline>(R.id.guideline_link_left)
        guideLineTop = findViewById<Guideline>(R.id.guideline_link_top)

        with(findViewById<TextView>(R.id.link_textview_link)) {
            contentDescription = "$link link"
            // The overlay, not the styled text, receives clicks; it casts context to Activity and
            // passes ACTION_VIEW with url to startIntent.
            setOnClickListener {
                (context as Activity).startIntent(Intent.ACTION_VIEW, url)
            }

            linkView = this
        }

        styledAttrs.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // y is the bottom of the text area; if the line found at y extends past it, that line is
        // only partly visible, so the search stops at the line above.
        val y = textView.measuredHeight + textView.scrollY - textView.totalPaddingTop - textView.totalPaddingBottom
        var line = textView.layout.getLineForVertical(y)
        if (textView.layout.getLineBottom(line) > y) line -= 1
        var textR = ""
        var linePos = 0

        if (line >= 0) {
            for (index in 0..line) {
                // Starting one character early keeps the space before the link when the link
                // begins a line, so the split on " link" still matches.
                val start = (textView.layout.getLineStart(index) - 1).coerceAtLeast(0)
                val end = textView.layout.getLineEnd(index)
                val subText = textView.text.subSequence(start, end)

                if (subText.contains("$link")) {
                    textR = subText.split(" $link")[0]
                    linePos = index
                    break;
                }
            }
        }

        val offsetX = textView.paint.measureText(textR).toInt()
        val offsetY = linePos * (textView.textSize.toInt() + 12)

        with(guideLineLeft.layoutParams as ConstraintLayout.LayoutParams) {
            guideBegin = offsetX
            guideLineLeft.layoutParams = this
        }
        with(guideLineTop.layoutParams as ConstraintLayout.LayoutParams) {
            guideBegin = offsetY
            guideLineTop.layoutParams = this
        }

        // The bounds cover the link plus a space and "I"; their width becomes the overlay's width,
        // and 15 pixels are added to their height.
        textView.paint.getTextBounds("${link} I", 0, link.length + 2, linkBound)
        linkView.layoutParams.width = linkBound.width()
        linkView.layoutParams.height = linkBound.height() + 15
    }

    private fun parseText() {
        var start = this.text.indexOf("<a")
        var end = this.text.indexOf("</a>")

        this.text1 = this.text
        if (start >= 0) text1 = this.text.substring(0, start).trim()

        url = urlRegex.find(this.text)?.value ?: ""
        start = this.text.indexOf(url) + url.length + 1

        if (start in 1 until end) link = this.text.substring(start, end).trim()
        // text2 stays "" unless at least one character follows "</a>".
        if (end > 0 && (end + 4 < this.text.length)) {
            end += 4
            text2 = this.text.substring(end).trim()
        }
    }
}
