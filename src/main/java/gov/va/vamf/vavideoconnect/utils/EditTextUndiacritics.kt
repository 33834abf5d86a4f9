package gov.va.vamf.vavideoconnect.utils

import android.text.InputFilter
import android.widget.EditText

/** Letters typed or pasted into this field lose their diacritics (é becomes e). */
fun EditText.undiacritics() {
    filters = filters + InputFilter { source, start, end, _, _, _ ->
        val text = source.subSequence(start, end)
        text.undiacritics().takeIf { it != text.toString() }
    }
}
