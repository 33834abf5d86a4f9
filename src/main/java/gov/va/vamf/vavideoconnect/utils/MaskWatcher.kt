/*
 * Applies a character mask while text is typed. After an insertion that leaves the text shorter
 * than the mask, if the mask position of the last typed character is not '#', the mask character
 * at that position is inserted before it. Deletions are left untouched. isRunning keeps the
 * watcher's own insert from being processed again.
 */
package gov.va.vamf.vavideoconnect.utils

import android.text.Editable
import android.text.TextWatcher

class MaskWatcher(private val mask: String) : TextWatcher {
    var isRunning = false
    var isDeleting = false
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        isDeleting = count > after
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable) {
        if (isRunning || isDeleting) {
            return
        }
        isRunning = true
        val editableLength = editable.length
        if (editableLength < mask.length && editableLength > 0) {
            // Insert the mask's literal character before the last typed one
            if (mask[editableLength - 1] != '#') {
                // With mask "###-####", typing the fourth digit gives length 4 and mask[3] is '-',
                // so "1234" becomes "123-4".
                editable.insert(editableLength - 1, mask, editableLength - 1, editableLength)
            }
        }
        isRunning = false
    }
}
