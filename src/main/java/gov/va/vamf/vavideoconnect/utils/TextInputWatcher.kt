/*
 * Attaches a watcher that runs the before callback on every text change and, when the text starts
 * with "1" and is longer than three characters, replaces it with everything after its first two
 * characters and moves the cursor to the end; "1555" becomes "55".
 */
package gov.va.vamf.vavideoconnect.utils

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText

fun TextInputEditText.formatPhoneNumber(before: () -> Unit) {
    addTextChangedListener(object: TextWatcher {
        var isEditing = false

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            //no op
        }

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            //no op
        }

        override fun afterTextChanged(text: Editable?) {
            (before)()
            if (!isEditing) {
                // setText calls afterTextChanged again at once; the nested call sees the flag set,
                // skips the rewrite, and only runs before.
                isEditing = true
                if (text != null) {
                    if (text.startsWith("1") && text.length > 3) {
                        //drop the leading "1" and the character after it
                        val value = text.subSequence(2, text.length).toString()
                        setText(value)
                        setSelection(value.length)
                    }
                }
            }
            isEditing = false
        }


    })
}
