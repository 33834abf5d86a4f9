/*
 * Activity extensions that build the styled crisis-line text from a string resource, open an
 * implicit intent for an action and a URL, and read a tablet flag from boolean resources. Each one
 * stands alone and uses only the receiving Activity's resources and startActivity.
 */
package gov.va.vamf.vavideoconnect.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import gov.va.vamf.vavideoconnect.R

/**
 * The whole string gets white 15 dp text, with a bold run inside it; every span is exclusive at
 * both ends, so text inserted at a span's edge stays unstyled.
 */
fun Activity.getVeteranCrisisLineText(): SpannableString {
    val strCrisis = SpannableString(getString(R.string.contact_crisis_line))
    strCrisis.setSpan(
        ForegroundColorSpan(Color.WHITE),
        0,
        strCrisis.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    // Bold part of the text
    val firstNumber = 12
    val lastNumber = 32
    // Bold covers indices 12 through 31, since the end is exclusive, so the resource text needs at
    // least 32 characters or setSpan throws.
    strCrisis.setSpan(StyleSpan(Typeface.BOLD), firstNumber, lastNumber, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // Text size
    strCrisis.setSpan(AbsoluteSizeSpan(15, true), 0, strCrisis.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    return strCrisis
}

/**
 * When no installed app handles the action and URI, startActivity throws
 * ActivityNotFoundException.
 */
fun Activity.startIntent(action: String, url: String) {
    var intent = Intent(action, Uri.parse(url))
    startActivity(intent)
}

fun Activity.isTablet(): Boolean {
    var current = resources
    // Gives false only when resources is null.
    return current?.getBoolean(R.bool.isTablet) ?: false
}
