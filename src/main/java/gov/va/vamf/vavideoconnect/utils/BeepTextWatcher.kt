/*
 * A TextWatcher that beeps on every text change that leaves the length at or above maxLength.
 */
package gov.va.vamf.vavideoconnect.utils

import android.media.AudioManager
import android.media.ToneGenerator
import android.text.Editable
import android.text.TextWatcher

class BeepTextWatcher (val maxLength: Int) : TextWatcher {
    /**
     * Built lazily on the first beep, at full volume on the music stream, and reused after that.
     */
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 100) }
    override fun afterTextChanged(s: Editable?) {  }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {  }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null) {
            // Example with maxLength 10: typing the 10th character beeps, and so does deleting
            // from 12 to 11, since only the resulting length counts.
            if (s.length >= maxLength) {
                val toneG = toneGenerator
                toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
            }
        }
    }
}
