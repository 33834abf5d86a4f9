/*
 * Provides small helpers for text normalization, millisecond formatting, dotted version
 * comparison, one-shot SharedPreferences writes and soft keyboard detection. The CharSequence form
 * of undiacritics maps each character through the Char form and joins the results. versionCompare
 * checks both strings against versionRegex before it compares any segment. onKeyboardListener
 * measures the window again with keyboardShown on every layout pass and reports the outcome to its
 * handler.
 */
package gov.va.vamf.vavideoconnect.utils

import android.content.SharedPreferences
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import kotlin.math.min

// Maps a Latin letter carrying a diacritic (or a related letter form) to its plain base letter
fun Char.undiacritics(): Char {
        // Each listed character maps to exactly one base letter, so ligatures such as 'Æ', 'œ' and
        // 'ß' shrink to a single letter, and any character not listed comes back unchanged.
        val chr = when (this) {
            'À', 'Á', 'Â', 'Ã', 'Ä', 'Å', 'Æ' -> 'A'
            'à', 'á', 'â', 'ã', 'ä', 'å', 'æ', 'ª' -> 'a'
            'Ç' -> 'C'
            'ç' -> 'c'
            'Ð' -> 'D'
            'ð' -> 'd'
            'È', 'É', 'Ê', 'Ë' -> 'E'
            'è', 'é', 'ê', 'ë' -> 'e'
            'Ì', 'Í', 'Î', 'Ï' -> 'I'
            'ì', 'í', 'î', 'ï' -> 'i'
            'Ñ' -> 'N'
            'ñ' -> 'n'
            'Ò', 'Ó', 'Ô', 'Õ', 'Ö' -> 'O'
            'ò', 'ó', 'ô', 'õ', 'ö' -> 'o'
            'Ø' -> 'O'
            'ø', 'ọ' -> 'o'
            'Ù', 'Ú', 'Û', 'Ü' -> 'U'
            'ù', 'ú', 'û', 'ü', 'ụ' -> 'u'
            'Ý' -> 'Y'
            'ý', 'ÿ', 'ƴ', 'ỳ' -> 'y'
            'ß' -> 's'
            'Þ' -> 'T'
            'þ', 'ț', 'ṭ' -> 't'
            '§', 'Ṣ' -> 'S'
            'Ā', 'Ă', 'Ą' -> 'A'
            'ā', 'ă', 'ą' -> 'a'
            'Ŕ', 'Ŗ', 'Ř' -> 'R'
            'ŕ', 'ŗ', 'ř' -> 'r'
            'Ś', 'Ŝ', 'Ş', 'Š' -> 'S'
            'ś', 'ŝ', 'ş', 'š', 'ṣ' -> 's'
            'Ć', 'Ĉ', 'Ċ', 'Č' -> 'C'
            'ć', 'ĉ', 'ċ', 'č' -> 'c'
            'Ď', 'Đ', 'Ɗ', 'Ḍ' -> 'D'
            'ď', 'đ', 'ɗ', 'ḍ' -> 'd'
            'Ē', 'Ĕ', 'Ė', 'Ę', 'Ě', 'Ə', 'Ẹ' -> 'E'
            'ē', 'ĕ', 'ė', 'ę', 'ě', 'ə', 'ẹ' -> 'e'
            'Ĝ', 'Ğ', 'Ġ', 'Ģ' -> 'G'
            'ĝ', 'ğ', 'ġ', 'ģ' -> 'g'
            'Ĥ' -> 'H'
            'ĥ' -> 'h'
            'Ĩ', 'Ī', 'Ĭ', 'Į', 'İ', 'Ị' -> 'I'
            'ĩ', 'ī', 'ĭ', 'į', 'ı', 'ị' -> 'i'
            'Ĵ' -> 'J'
            'ĵ' -> 'j'
            'Ķ', 'Ƙ' -> 'K'
            'ķ', 'ƙ' -> 'k'
            'Ĺ', 'Ļ', 'Ľ', 'Ł' -> 'L'
            'ĺ', 'ļ', 'ľ', 'ł' -> 'l'
            'Ń', 'Ņ', 'Ň', 'Ŋ', 'Ṅ' -> 'N'
            'ń', 'ņ', 'ň', 'ŋ', 'ṅ' -> 'n'
            'Ő', 'Ō', 'Ŏ', 'Œ', 'Ọ' -> 'O'
            'ő', 'ō', 'ŏ', 'œ' -> 'o'
            'Ť', 'Ţ', 'Ț', 'Ṭ' -> 'T'
            'ť', 'ţ' -> 't'
            'Ū', 'Ũ', 'Ŭ', 'Ů', 'Ű', 'Ų', 'Ụ' -> 'U'
            'ū', 'ũ', 'ŭ', 'ů', 'ű', 'ų' -> 'u'
            'Ŵ', 'Ẁ', 'Ẃ', 'Ẅ' -> 'W'
            'ŵ', 'ẁ', 'ẃ', 'ẅ' -> 'w'
            'Ŷ', 'Ÿ', 'Ƴ', 'Ỳ' -> 'Y'
            'ŷ' -> 'y'
            'Ź', 'Ż', 'Ž' -> 'Z'
            'ź', 'ż', 'ž' -> 'z'
            'Ɓ' -> 'B'
            'ɓ' -> 'b'
            else -> this
        }
        return chr
    }


/**
 * Accepts one or more digit groups joined by single dots, with one optional trailing dot, so
 * "1.2." matches while "", "1..2" and ".1" do not.
 */
val versionRegex = Regex("^\\d+(\\.\\d+)*(\\.)?$")

//Extension: Add a Long function that returns a formatted string suitable to display minutes:seconds using a millisecond count
fun Long.durationInMMSS(): String {
    // Integer division drops leftover milliseconds, and minutes are not wrapped into hours. For
    // example, 125999 gives "02:05" and 3600000 gives "60:00".
    val total = ((div(1000)))
    val minutes = ((total / 60))
    val seconds = ((total % 60))
    return String.format("%02d:%02d", minutes, seconds)
}

//Extension: Add a CharSequence function that returns the string without diacritics
fun CharSequence.undiacritics(): String {
    // An empty input skips the builder and returns "" directly.
    if (this.isNotEmpty()) {
        val builder = StringBuilder()
        for (char in this) {
            builder.append(char.undiacritics())
        }
        return builder.toString()
    }
    return ""
}

/**
 * Segments are compared as numbers, so "1.10" against "1.9" gives BIGGER. Extra trailing segments
 * only matter when they are nonzero, so "1.2.0" is EQUAL to "1.2" and "1.2.1" is BIGGER.
 */
fun String?.versionCompare(str2: String?): VersionComparison {
    if ((this == null || str2 == null) || !(this matches versionRegex) || !(str2 matches versionRegex))
        return VersionComparison.INVALID

    // A trailing dot leaves an empty last segment, which toIntOrNull turns into 0, so "1.2."
    // compares EQUAL to "1.2".
    val versions1 = this.split(".")
    val versions2 = str2.split(".")
    val count = min(versions1.size, versions2.size)
    var i = 0
    while (i < count) {
        if (versions1[i].toIntOrNull() ?: 0 > versions2[i].toIntOrNull() ?: 0) return VersionComparison.BIGGER
        else if (versions1[i].toIntOrNull() ?: 0 < versions2[i].toIntOrNull() ?: 0) return VersionComparison.LESSER
        i++
    }
    if (versions1.size > count) {
        i = count
        while (i < versions1.size) {
            if ((versions1[i].toIntOrNull() ?: 0) > 0) return VersionComparison.BIGGER
            i++
        }
        return VersionComparison.EQUAL
    } else if (versions2.size > count) {
        i = count
        while (i < versions2.size) {
            if ((versions2[i].toIntOrNull() ?: 0) > 0) return VersionComparison.LESSER
            i++
        }
        return VersionComparison.EQUAL
    }
    return VersionComparison.EQUAL
}

/**
 * apply() updates the in-memory preferences at once and writes them to disk in the background, so
 * no result is returned.
 */
fun SharedPreferences.putString(key:String, value:String) {
    val editor = edit()
    editor.putString(key, value)
    editor.apply()
}
fun SharedPreferences.putInt(key:String, value:Int) {
    val editor = edit()
    editor.putInt(key, value)
    editor.apply()
}

// An EditText listener to watch if the keyboard is displayed regardless of the OS version
fun EditText.onKeyboardListener(handler: (Boolean) -> Unit ) {
    // A new layout listener is added on each call. The handler runs on every global layout pass,
    // not only when the keyboard state changes, so it can receive the same value many times.
    viewTreeObserver.addOnGlobalLayoutListener {
        val rootView = rootView
        if (keyboardShown(rootView)) handler(true)
        else handler(false)
    }
}
private fun keyboardShown(rootView: View): Boolean {
    val softKeyboardHeight = 100 //The number is for the difference equivalecy of the keyboard size versus the size of device
    val r = Rect()
    rootView.getWindowVisibleDisplayFrame(r)
    val dm = rootView.resources.displayMetrics
    // This is the height in pixels that the visible window frame falls short of the root view's
    // bottom. It is compared with 100 dp converted through density: at a density of 2.75 the
    // threshold is 275 px.
    val heightDiff = rootView.bottom - r.bottom
    return heightDiff > softKeyboardHeight * dm.density
}
